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
     * request ends, or at once if the request had already ended or a surface was already
     * provided. May be called on any thread.
     */
    public void provideSurface(Surface surface, Executor executor, Consumer<Result> resultListener) {
        synchronized (this) {
            if (mSurface == null && !mEnded) {
                mSurface = surface;
                mExecutor = executor;
                mResultListener = resultListener;
                return;
            }
        }
        executor.execute(() -> resultListener.accept(new Result()));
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
            executor.execute(() -> listener.accept(new Result()));
        }
    }

    synchronized boolean isEnded() {
        return mEnded;
    }

    /**
     * That the camera is done with a provided surface; the stand-in's result carries nothing more.
     */
    public static final class Result {
        Result() {
        }
    }
}
