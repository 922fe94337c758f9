/*
 * Stand-in for CameraX, which is not served. Makes MeteringPoints from coordinates on a surface
 * of a given width and height.
 */
package androidx.camera.core;

/**
 * Makes metering points relative to a surface of the given size.
 */
public class SurfaceOrientedMeteringPointFactory {
    private final float mWidth;
    private final float mHeight;

    public SurfaceOrientedMeteringPointFactory(float width, float height) {
        mWidth = width;
        mHeight = height;
    }

    /** A point at (x, y) on the surface, kept normalised by the surface's size. */
    public MeteringPoint createPoint(float x, float y) {
        return new MeteringPoint(x / mWidth, y / mHeight);
    }
}
