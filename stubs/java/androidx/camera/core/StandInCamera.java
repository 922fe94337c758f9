/*
 * Stand-in for CameraX, which is not served: not a CameraX class. The one back camera of the
 * stand-in device, which ProcessCameraProvider binds use cases to. It is the Camera, CameraInfo
 * and CameraControl that bindToLifecycle returns (sensor rotation 90, a flash unit), follows its
 * lifecycle owner (active while started, unbound when destroyed), pumps analysis frames and
 * answers focus and torch requests. All its state lives on the main looper.
 */
package androidx.camera.core;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * The stand-in device's back camera.
 */
public final class StandInCamera implements Camera, CameraInfo, CameraControl {
    static final int SENSOR_ROTATION_DEGREES = 90;
    /** Delay before each analysis frame, so that an idle main looper has nothing due. */
    static final long FRAME_INTERVAL_MS = 33L;
    /** Time a focus action takes. */
    static final long FOCUS_TIME_MS = 100L;

    private static final StandInCamera BACK_CAMERA = new StandInCamera();
    private static Handler sMainHandler = null;

    private final List<UseCase> mBound = new ArrayList<>();
    private LifecycleOwner mOwner = null;
    private final LifecycleEventObserver mOwnerObserver = (source, event) -> onOwnerEvent(event);
    private final Runnable mFrameTick = this::deliverFrame;
    /** The analysis frame handed out and not closed yet. */
    private Image mOpenFrame = null;
    private StandInFuture<FocusMeteringResult> mPendingFocus = null;
    private boolean mTorch = false;

    private StandInCamera() {
    }

    /** The device's only camera. */
    public static StandInCamera get() {
        return BACK_CAMERA;
    }

    /** A handler on the current main looper, the same one while that looper lasts. */
    static synchronized Handler mainHandler() {
        final Looper main = Looper.getMainLooper();
        if (sMainHandler == null || sMainHandler.getLooper() != main) {
            sMainHandler = new Handler(main);
        }
        return sMainHandler;
    }

    /**
     * Binds the use cases (those already bound stay) to the owner's lifecycle. Main thread only.
     */
    public Camera bind(LifecycleOwner owner, UseCase... useCases) {
        if (mOwner != owner) {
            if (mOwner != null) {
                mOwner.getLifecycle().removeObserver(mOwnerObserver);
            }
            mOwner = owner;
            owner.getLifecycle().addObserver(mOwnerObserver);
        }
        for (UseCase useCase : useCases) {
            if (!mBound.contains(useCase)) {
                mBound.add(useCase);
                useCase.onBound(this);
            }
        }
        scheduleFrame();
        return this;
    }

    /** Unbinds every use case: frames stop, the preview's request ends, focus fails. */
    public void unbindAll() {
        final List<UseCase> bound = new ArrayList<>(mBound);
        mBound.clear();
        for (UseCase useCase : bound) {
            useCase.onUnbound();
        }
        if (mOwner != null) {
            mOwner.getLifecycle().removeObserver(mOwnerObserver);
            mOwner = null;
        }
        mOpenFrame = null;
        mTorch = false;
        mainHandler().removeCallbacks(mFrameTick);
        failFocus();
    }

    /** Main looper: bound to an owner that is started. */
    boolean isActive() {
        return mOwner != null && !mBound.isEmpty()
                && mOwner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    private void onOwnerEvent(Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            unbindAll();
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            failFocus();
            mTorch = false;
        }
        scheduleFrame();
    }

    // Analysis frames

    private ImageAnalysis boundAnalysis() {
        for (UseCase useCase : mBound) {
            if (useCase instanceof ImageAnalysis) {
                return (ImageAnalysis) useCase;
            }
        }
        return null;
    }

    private boolean canDeliverFrame() {
        final ImageAnalysis analysis = boundAnalysis();
        return analysis != null && analysis.analyzer() != null && isActive() && mOpenFrame == null;
    }

    /** Main looper: (re)arms the next frame when one may come, else drops a pending one. */
    void scheduleFrame() {
        final Handler handler = mainHandler();
        handler.removeCallbacks(mFrameTick);
        if (canDeliverFrame()) {
            handler.postDelayed(mFrameTick, FRAME_INTERVAL_MS);
        }
    }

    private void deliverFrame() {
        if (!canDeliverFrame()) {
            return;
        }
        final ImageAnalysis analysis = boundAnalysis();
        final ImageAnalysis.Analyzer analyzer = analysis.analyzer();
        final Image frame = new Image(analysis.resolution().getWidth(), analysis.resolution().getHeight());
        frame.mOnClose = () -> mainHandler().post(() -> {
            if (mOpenFrame == frame) {
                mOpenFrame = null;
                scheduleFrame();
            }
        });
        mOpenFrame = frame;
        try {
            analysis.executor().execute(() -> analyzer.analyze(frame));
        } catch (RejectedExecutionException e) {
            // The analyzer's executor is shut down: no more frames until the next setAnalyzer.
            mOpenFrame = null;
        }
    }

    // CameraInfo

    @Override
    public CameraInfo getCameraInfo() {
        return this;
    }

    @Override
    public int getSensorRotationDegrees() {
        return SENSOR_ROTATION_DEGREES;
    }

    @Override
    public int getSensorRotationDegrees(int relativeRotation) {
        final int degrees;
        switch (relativeRotation) {
            case Surface.ROTATION_0:
            default:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        // A back camera turns against the display.
        return (SENSOR_ROTATION_DEGREES - degrees + 360) % 360;
    }

    @Override
    public boolean hasFlashUnit() {
        return true;
    }

    // CameraControl

    @Override
    public CameraControl getCameraControl() {
        return this;
    }

    @Override
    public ListenableFuture<Void> enableTorch(boolean torch) {
        return whenActive(future -> {
            mTorch = torch;
            future.set(null);
        });
    }

    @Override
    public ListenableFuture<FocusMeteringResult> startFocusAndMetering(FocusMeteringAction action) {
        return whenActive(future -> {
            // A new action replaces one still in flight.
            if (mPendingFocus != null) {
                mPendingFocus.cancel(false);
            }
            mPendingFocus = future;
            mainHandler().postDelayed(() -> {
                if (mPendingFocus == future) {
                    mPendingFocus = null;
                    future.set(new FocusMeteringResult(true));
                }
            }, FOCUS_TIME_MS);
        });
    }

    @Override
    public ListenableFuture<Void> cancelFocusAndMetering() {
        return whenActive(future -> {
            if (mPendingFocus != null) {
                mPendingFocus.cancel(false);
                mPendingFocus = null;
            }
            future.set(null);
        });
    }

    /** A future that the request completes, posted on the main looper; it fails when not active. */
    private <V> StandInFuture<V> whenActive(Consumer<StandInFuture<V>> request) {
        final StandInFuture<V> future = new StandInFuture<>();
        mainHandler().post(() -> {
            if (!isActive()) {
                future.setException(new IllegalStateException("Stand-in camera is not active"));
                return;
            }
            request.accept(future);
        });
        return future;
    }

    private void failFocus() {
        if (mPendingFocus != null) {
            mPendingFocus.setException(new IllegalStateException("Stand-in camera is not active"));
            mPendingFocus = null;
        }
    }

    /**
     * An image of a given size with no pixels. Closing it the first time runs mOnClose.
     */
    static final class Image implements ImageProxy {
        private final int mWidth;
        private final int mHeight;
        private final AtomicBoolean mClosed = new AtomicBoolean(false);
        Runnable mOnClose = null;

        Image(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        @Override
        public int getWidth() {
            return mWidth;
        }

        @Override
        public int getHeight() {
            return mHeight;
        }

        @Override
        public void close() {
            if (mClosed.compareAndSet(false, true) && mOnClose != null) {
                mOnClose.run();
            }
        }
    }
}
