package com.dalredor.camera;

/**
 * Indicate the expected CameraFacingMode
 */
public enum CameraFacingMode {
    /**
     * The ordinal follows the declaration order, so reordering changes the stored values.
     */
    BACK,
    FRONT;

}
