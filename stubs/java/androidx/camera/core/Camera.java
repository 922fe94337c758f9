/*
 * Stand-in for CameraX, which is not served. What bindToLifecycle returns: the stand-in back
 * camera (StandInCamera) implements it.
 */
package androidx.camera.core;

/**
 * A camera bound to a lifecycle.
 */
public interface Camera {
    /** Fixed facts about the camera: sensor rotation and flash. */
    CameraInfo getCameraInfo();

    /** Torch and focus requests. */
    CameraControl getCameraControl();
}
