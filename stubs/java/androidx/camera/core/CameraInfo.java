/*
 * Stand-in for CameraX, which is not served. The stand-in back camera answers a sensor
 * rotation of 90 degrees and has a flash unit.
 */
package androidx.camera.core;

/**
 * Fixed facts about a camera.
 */
public interface CameraInfo {
    /** The sensor's rotation relative to the device's natural orientation. */
    int getSensorRotationDegrees();

    /**
     * The sensor's rotation relative to a display rotation given as Surface.ROTATION_0..270.
     */
    int getSensorRotationDegrees(int relativeRotation);

    boolean hasFlashUnit();
}
