/*
 * Stand-in for CameraX, which is not served. The error that ImageCapture's callbacks receive.
 */
package androidx.camera.core;

/**
 * A failed capture, with one of the ERROR_* codes.
 */
public class ImageCaptureException extends Exception {
    /** The JPEG file could not be written. */
    public static final int ERROR_FILE_IO = 1;
    /** The camera is bound but its lifecycle owner is not started. */
    public static final int ERROR_CAMERA_CLOSED = 3;
    /** The ImageCapture is not bound to a camera. */
    public static final int ERROR_INVALID_CAMERA = 4;

    private final int mImageCaptureError;

    public ImageCaptureException(int imageCaptureError, String message, Throwable cause) {
        super(message, cause);
        mImageCaptureError = imageCaptureError;
    }

    public int getImageCaptureError() {
        return mImageCaptureError;
    }
}
