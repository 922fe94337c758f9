/*
 * Stand-in for CameraX, which is not served. The checked exception that
 * ProcessCameraProvider.hasCamera declares; the stand-in device never throws it.
 */
package androidx.camera.core;

/**
 * Thrown when a camera's information cannot be read.
 */
public class CameraInfoUnavailableException extends Exception {
    public CameraInfoUnavailableException(String message) {
        super(message);
    }
}
