/*
 * Decides which camera id to skip by reading the other camera's lens facing. For a requested
 * facing of 1 it reads camera 0, and for 0 it reads camera 1. When the camera it read already
 * reports the requested facing, it returns the id it did not read. Any other facing value, or a
 * mismatch, gives null.
 */
package app.util;

import android.hardware.camera2.CameraCharacteristics;
import android.util.Log;

import camera.CameraManagerAccess;
import cameracore.CameraIdChecks;
import cameracore.CameraUnavailableException;
import cameracore.CharacteristicsSource;
import camerainterop.CharacteristicsAccess;
import checks.NullChecks;

public abstract class CameraIdUtils {
    // Returns the camera id to skip for the given lens facing, or null.
    public static String findCameraIdForLensFacing(CameraManagerAccess cameraManager, Integer lensFacing) {
        Integer lensFacing2;

        // A null lensFacing skips every lookup and goes straight to the null result.
        if (lensFacing != null) {
            try {
                if (lensFacing == 1) {
                    CameraIdChecks.checkId("0");
                    CharacteristicsSource char1 = CameraManagerAccess.characteristics(cameraManager, "0");
                    NullChecks.expressionNotNull("LENS_FACING", CameraCharacteristics.LENS_FACING);

                    lensFacing2 = (Integer) ((CharacteristicsAccess) char1).get(CameraCharacteristics.LENS_FACING);

                    // A null facing from the characteristics counts as a mismatch, so no id is
                    // returned.
                    if (lensFacing2 != null && lensFacing2 == 1) {
                        return "1";
                    }
                } else if (lensFacing == 0) {
                    CameraIdChecks.checkId("1");
                    CharacteristicsSource char2 = CameraManagerAccess.characteristics(cameraManager, "1");
                    NullChecks.expressionNotNull("LENS_FACING", CameraCharacteristics.LENS_FACING);

                    lensFacing2 = (Integer) ((CharacteristicsAccess) char2).get(CameraCharacteristics.LENS_FACING);

                    if (lensFacing2 != null && lensFacing2 == 0) {
                        return "0";
                    }
                }
            } catch (CameraUnavailableException cameraAccessException) {
                // A CameraUnavailableException is logged under tag CXCP at level 6, only when that
                // level is enabled, and then swallowed. The caller therefore gets null, the same
                // as for a mismatch.
                if (LogGate.isLoggable(6, "CXCP")) {
                    Log.e("CXCP", "Received Do Not Disturb exception while deciding camera id to skip. Please turn off Do Not Disturb mode");
                }
            }
        }

        return null;
    }
}
