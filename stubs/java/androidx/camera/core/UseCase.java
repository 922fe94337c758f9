/*
 * Stand-in for CameraX, which is not served. The base of Preview, ImageCapture and ImageAnalysis;
 * it knows the stand-in camera it is bound to.
 */
package androidx.camera.core;

/**
 * A use of the camera that ProcessCameraProvider.bindToLifecycle binds.
 */
public abstract class UseCase {
    /** The camera this use case is bound to, or null. Read and written on the main looper. */
    private StandInCamera mCamera = null;

    UseCase() {
    }

    final StandInCamera boundCamera() {
        return mCamera;
    }

    /** Called by the camera on the main looper when this use case is bound. */
    void onBound(StandInCamera camera) {
        mCamera = camera;
    }

    /** Called by the camera on the main looper when this use case is unbound. */
    void onUnbound() {
        mCamera = null;
    }
}
