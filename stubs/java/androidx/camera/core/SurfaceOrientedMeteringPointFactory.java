/*
 * Stand-in for CameraX, which is not served. Makes MeteringPoints from coordinates on a surface
 * of a given width and height.
 */
package androidx.camera.core;

/**
 * Makes metering points relative to a surface of the given size.
 */
public class SurfaceOrientedMeteringPointFactory {
    public SurfaceOrientedMeteringPointFactory(float width, float height) {
    }

    /** A point at (x, y) on the surface. */
    public MeteringPoint createPoint(float x, float y) {
        return new MeteringPoint();
    }
}
