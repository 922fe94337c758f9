package com.dalredor.camera;

/**
 * Image frame passed when capture, analyse
 */
public abstract class CameraFrame {
    public abstract byte[] copyData();

    public abstract Orientation getSensorOrientation();

    public abstract Metadata getMetadata();

    /**
     * Releases the frame's held resources. CameraFrameImpl treats repeated calls as no-ops.
     */
    public abstract void destroy();
}
