package camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;

import cameracore.CameraUnavailableException;
import cameracore.CharacteristicsSource;
import camerainterop.CharacteristicsAccess;

/** Access to the platform camera manager. */
public final class CameraManagerAccess {
    public final CameraManager manager;

    public CameraManagerAccess(CameraManager manager) {
        this.manager = manager;
    }

    /** The characteristics of a camera; a refusal of the camera service is a CameraUnavailableException. */
    public static CharacteristicsSource characteristics(CameraManagerAccess access, String cameraId) throws CameraUnavailableException {
        try {
            return new CharacteristicsAccess(access.manager.getCameraCharacteristics(cameraId));
        } catch (CameraAccessException e) {
            throw new CameraUnavailableException(e);
        }
    }
}
