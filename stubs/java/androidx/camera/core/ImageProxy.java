/*
 * Stand-in for CameraX, which is not served. An image from the stand-in camera: analysis frames
 * and in-memory captures. It holds no pixels, only its size.
 */
package androidx.camera.core;

/**
 * An image that must be closed when done; the next analysis frame comes only after the previous
 * one was closed.
 */
public interface ImageProxy extends AutoCloseable {
    int getWidth();

    int getHeight();

    /** Releases the image. Closing it again does nothing. */
    @Override
    void close();
}
