package cameracore;

/** The camera service refused access to a camera. */
public final class CameraUnavailableException extends Exception {
    public CameraUnavailableException(Throwable cause) {
        super(cause);
    }
}
