/*
 * Stand-in for CameraX, which is not served. The analysis use case: while it is bound and its
 * lifecycle owner is started, the stand-in camera hands its Analyzer ImageProxy frames of the
 * target resolution, one every 33 ms at most, and the next only after the previous was closed.
 */
package androidx.camera.core;

import android.util.Size;

import java.util.concurrent.Executor;

/**
 * Hands camera frames to an Analyzer.
 */
public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    private final Size mResolution;
    private Executor mExecutor = null;
    private Analyzer mAnalyzer = null;

    private ImageAnalysis(Builder builder) {
        mResolution = builder.mResolution;
    }

    /** The size of the frames: the target resolution, or 640x480 without one. */
    Size resolution() {
        return mResolution;
    }

    /**
     * Sets the analyzer and the executor it runs on. May be called on any thread; frames start
     * (again) when the camera is bound and started.
     */
    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        synchronized (this) {
            mExecutor = executor;
            mAnalyzer = analyzer;
        }
        StandInCamera.mainHandler().post(() -> {
            final StandInCamera camera = boundCamera();
            if (camera != null) {
                camera.scheduleFrame();
            }
        });
    }

    synchronized Executor executor() {
        return mExecutor;
    }

    synchronized Analyzer analyzer() {
        return mAnalyzer;
    }

    /**
     * Receives frames on the executor given to setAnalyzer. It must close each one.
     */
    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static final class Builder {
        private Size mResolution = new Size(640, 480);

        public Builder() {
        }

        /** Accepted; frames keep the target resolution as given. */
        public Builder setTargetRotation(int rotation) {
            return this;
        }

        /** Accepted; the stand-in has one strategy: no new frame while the last one is open. */
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public Builder setTargetResolution(Size resolution) {
            mResolution = resolution;
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis(this);
        }
    }
}
