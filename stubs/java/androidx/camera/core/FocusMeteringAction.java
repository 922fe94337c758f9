/*
 * Stand-in for CameraX, which is not served. A focus request for CameraControl; it keeps its
 * point and auto-cancel duration, which the stand-in camera does not act on (it focuses at once).
 */
package androidx.camera.core;

import java.util.concurrent.TimeUnit;

/**
 * A focus and metering request on one point.
 */
public final class FocusMeteringAction {
    final MeteringPoint mPoint;
    /** 0 when auto-cancel is disabled. */
    final long mAutoCancelMillis;

    private FocusMeteringAction(Builder builder) {
        mPoint = builder.mPoint;
        mAutoCancelMillis = builder.mAutoCancelMillis;
    }

    public static class Builder {
        private final MeteringPoint mPoint;
        private long mAutoCancelMillis = 5000L;

        public Builder(MeteringPoint point) {
            if (point == null) {
                throw new NullPointerException("point");
            }
            mPoint = point;
        }

        /** The focus stays where it is until another action or a cancel. */
        public Builder disableAutoCancel() {
            mAutoCancelMillis = 0L;
            return this;
        }

        /**
         * @throws IllegalArgumentException when the duration is under one millisecond
         */
        public Builder setAutoCancelDuration(long duration, TimeUnit timeUnit) {
            final long millis = timeUnit.toMillis(duration);
            if (millis < 1) {
                throw new IllegalArgumentException("autoCancelDuration must be at least 1 ms");
            }
            mAutoCancelMillis = millis;
            return this;
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction(this);
        }
    }
}
