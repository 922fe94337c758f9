/*
 * Stand-in for CameraX, which is not served. A focus point, made by
 * SurfaceOrientedMeteringPointFactory.
 */
package androidx.camera.core;

/**
 * A point for focus and metering, in coordinates normalised to 0..1 of the factory's surface.
 */
public final class MeteringPoint {
    final float mX;
    final float mY;

    MeteringPoint(float x, float y) {
        mX = x;
        mY = y;
    }
}
