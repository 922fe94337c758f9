/*
 * Stand-in for CameraX, which is not served. The stand-in device has one back camera, which
 * DEFAULT_BACK_CAMERA selects.
 */
package androidx.camera.core;

/**
 * Chooses a camera. Only the back camera exists.
 */
public final class CameraSelector {
    /** The back camera. */
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

    private CameraSelector() {
    }
}
