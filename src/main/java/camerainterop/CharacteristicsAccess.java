/*
 * Wraps one camera's CameraCharacteristics as a CharacteristicsSource, passing key lookups
 * straight through.
 */
package camerainterop;

import android.hardware.camera2.CameraCharacteristics;

import cameracore.CharacteristicsSource;

/** Reads a camera's characteristics by key. */
public final class CharacteristicsAccess implements CharacteristicsSource {
    public final CameraCharacteristics characteristics;

    public CharacteristicsAccess(CameraCharacteristics characteristics) {
        this.characteristics = characteristics;
    }

    /**
     * Null when the camera does not report this key.
     */
    public Object get(CameraCharacteristics.Key key) {
        return characteristics.get(key);
    }
}
