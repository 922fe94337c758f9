/*
 * Stand-in for CameraX, which is not served. The request for a preview surface that the
 * stand-in camera posts to a Preview's SurfaceProvider after binding; it keeps the surface it is
 * given and reports a Result when the request ends (unbinding or a new request).
 */
package androidx.camera.core;

import android.util.Size;
import android.view.Surface;

import androidx.core.util.Consumer;

import java.util.concurrent.Executor;

/**
 * A request for a surface of the given resolution (in the sensor's orientation, landscape).
 */
public final class SurfaceRequest {
    private final Size mResolution;
    private boolean mEnded = false;
    private Surface mSurface = null;
    private Executor mExecutor = null;
    private Consumer<Result> mResultListener = null;

    SurfaceRequest(Size resolution) {
        mResolution = resolution;
    }

    public Size getResolution() {
        return mResolution;
    }

    /**
     * Hands the surface to the camera. The result listener hears, on the executor, once: when the
     * request ends (RESULT_SURFACE_USED_SUCCESSFULLY), at once if the request had already ended
     * (RESULT_REQUEST_CANCELLED), or at once if a surface was already provided
     * (RESULT_SURFACE_ALREADY_PROVIDED). May be called on any thread.
     */
    public void provideSurface(Surface surface, Executor executor, Consumer<Result> resultListener) {
        final Result early;
        synchronized (this) {
            if (mSurface != null) {
                early = new Result(Result.RESULT_SURFACE_ALREADY_PROVIDED, surface);
            } else if (mEnded) {
                early = new Result(Result.RESULT_REQUEST_CANCELLED, surface);
            } else {
                mSurface = surface;
                mExecutor = executor;
                mResultListener = resultListener;
                return;
            }
        }
        executor.execute(() -> resultListener.accept(early));
    }

    /** Ends the request; a provided surface is reported as used. */
    void end() {
        final Surface surface;
        final Executor executor;
        final Consumer<Result> listener;
        synchronized (this) {
            if (mEnded) {
                return;
            }
            mEnded = true;
            surface = mSurface;
            executor = mExecutor;
            listener = mResultListener;
        }
        if (surface != null) {
            executor.execute(() -> listener.accept(
                    new Result(Result.RESULT_SURFACE_USED_SUCCESSFULLY, surface)));
        }
    }

    synchronized boolean isEnded() {
        return mEnded;
    }

    /**
     * How a provided surface was used.
     */
    public static final class Result {
        /** The camera used the surface and no longer needs it. */
        public static final int RESULT_SURFACE_USED_SUCCESSFULLY = 0;
        /** The request had ended before the surface was provided; it was never used. */
        public static final int RESULT_REQUEST_CANCELLED = 1;
        /** Another surface was provided first; this one was never used. */
        public static final int RESULT_SURFACE_ALREADY_PROVIDED = 3;

        private final int mResultCode;
        private final Surface mSurface;

        Result(int resultCode, Surface surface) {
            mResultCode = resultCode;
            mSurface = surface;
        }

        public int getResultCode() {
            return mResultCode;
        }

        public Surface getSurface() {
            return mSurface;
        }
    }
}
