/*
 * Stand-in for CameraX, which is not served. A focus point, made by
 * SurfaceOrientedMeteringPointFactory.
 */
package androidx.camera.core;

/**
 * A point for focus and metering; the stand-in camera does not read where it is.
 */
public final class MeteringPoint {
    MeteringPoint() {
    }
}
