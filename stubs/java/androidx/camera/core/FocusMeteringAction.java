/*
 * Stand-in for CameraX, which is not served. A focus request for CameraControl; it takes its
 * point and auto-cancel duration, which the stand-in camera does not act on (it focuses at once).
 */
package androidx.camera.core;

import java.util.concurrent.TimeUnit;

/**
 * A focus and metering request on one point.
 */
public final class FocusMeteringAction {
    private FocusMeteringAction() {
    }

    public static class Builder {
        public Builder(MeteringPoint point) {
        }

        /** The focus stays where it is until another action or a cancel. */
        public Builder disableAutoCancel() {
            return this;
        }

        /** Accepted; the stand-in's focus does not end on its own. */
        public Builder setAutoCancelDuration(long duration, TimeUnit timeUnit) {
            return this;
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction();
        }
    }
}
