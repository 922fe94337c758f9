/*
 * Stand-in for CameraX, which is not served. The error that ImageCapture's callbacks receive.
 */
package androidx.camera.core;

/**
 * A failed capture.
 */
public class ImageCaptureException extends Exception {
    public ImageCaptureException(String message, Throwable cause) {
        super(message, cause);
    }
}
