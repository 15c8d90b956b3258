package cameracore;

public abstract class CameraIdChecks {
    /** Throws IllegalArgumentException for a blank camera id. */
    public static void checkId(String cameraId) {
        if (cameraId == null || cameraId.trim().isEmpty()) {
            throw new IllegalArgumentException("Camera id is blank");
        }
    }
}
