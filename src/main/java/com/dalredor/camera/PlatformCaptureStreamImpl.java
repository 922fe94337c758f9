/*
 * Runs a CameraX back-camera session whose lifecycle is driven by its own registry, and feeds the
 * results to the delegates. start() runs on the UI thread. It binds three use cases: preview,
 * still capture and analysis. The preview surface is backed by an external GL texture, and the
 * texture and its size and rotation transform are reported separately: the texture goes out at
 * once, and the transform goes out only when the texture source is ready. Focus requests are
 * serialized through a cancel future, a queued request and mAutoFocusLock. Still captures allow
 * one pending callback, and analysis frames go to the analyser on a single worker thread.
 */
package com.dalredor.camera;

import android.util.Log;
import android.util.Size;
import android.view.Surface;

import androidx.camera.core.CameraInfoUnavailableException;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceOrientedMeteringPointFactory;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

import com.google.common.util.concurrent.ListenableFuture;
import com.dalredor.coffee.ExternalTextureSource;
import com.dalredor.coffee.NativeMatrix;
import com.dalredor.coffee.gl.SurfaceTextureExternalSource;

import java.io.File;
import java.util.EnumSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Implementation of a capture session that will pipe frames in a Coffee Program.
 */
public class PlatformCaptureStreamImpl extends PlatformCaptureStream implements androidx.lifecycle.LifecycleOwner, ImageAnalysis.Analyzer {

    /**
     * OnDestroyDelegate allows to be notified when the object is being unregistered.
     */
    interface OnDestroyDelegate {
        void onDestroy(PlatformCaptureStreamImpl stream);
    }

    /**
     * Preset transforms for sensor rotations of 0, 90, 180 and 270 degrees, chosen in
     * updateSizeAndTransform.
     */
    static final NativeMatrix ROT0 = new NativeMatrix(1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f);
    static final NativeMatrix ROT90 = new NativeMatrix(0.0f, -1.0f, 1.0f, 0.0f, 0.0f, 1.0f);
    static final NativeMatrix ROT180 = new NativeMatrix(-1.0f, 0.0f, 0.0f, -1.0f, 1.0f, 1.0f);
    static final NativeMatrix ROT270 = new NativeMatrix(0.0f, 1.0f, -1.0f, 0.0f, 1.0f, 0.0f);

    /**
     * Reads only elements 0, 1, 4 and 5 (the upper-left 2x2 block) and 12 and 13 (the x/y
     * translation), so the array must hold at least 14 values.
     */
    private static NativeMatrix ToNativeMatrix(float[] matrix) {
        /// Converts a 4x4 column-major matrix into its 2D affine coefficients.
        return new NativeMatrix(
                matrix[0], matrix[4],
                matrix[1], matrix[5],
                matrix[12], matrix[13]
        );
    }

    private CaptureStreamDelegate mDelegate = null;
    private AnalyseStreamDelegate mAnalyser = null;
    private FocusStreamDelegate mFocusDelegate = null;
    /**
     * True between the UI-thread bodies of start() and stop(); destroy() checks it to decide
     * whether to stop.
     */
    private boolean mIsCapturing = false;
    private boolean mIsFocusing = false;
    private androidx.camera.core.Camera mCamera = null;
    private SurfaceTextureExternalSource mSource = null;
    /**
     * True when the sensor rotation relative to mOrientation is 90 or 270, so width and height
     * swap.
     */
    private boolean mFlipAxis = false;
    private NativeMatrix mTransform = new NativeMatrix(1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f);
    /**
     * Buffer size granted by the preview surface request, in sensor orientation; it stays (0, 0)
     * until the first request.
     */
    private Size mResolution = new Size(0, 0);
    /**
     * mWidth and mHeight are mResolution after the axis swap, as reported in onNewTransform.
     */
    private int mWidth = 0;
    private int mHeight = 0;
    private Preview mPreview = null;
    private ImageCapture mImageCapture = null;
    private ImageAnalysis mImageAnalysis = null;
    private ExecutorService mImageAnalysisExecutor = null;
    /**
     * Last continuous flag given to startAutoFocus; setFocusPoint reuses it, and it is false
     * before any focus request.
     */
    private boolean mContinuous = false;

    /**
     * Needs a bound mCamera, because isAxisFlipped queries its camera info. Example: a 1920x1080
     * buffer at rotation 90 gives mWidth 1080 and mHeight 1920.
     */
    void updateSize() {
        mFlipAxis = isAxisFlipped(this.mCamera, this.mOrientation);
        mWidth = this.mFlipAxis ? this.mResolution.getHeight() : this.mResolution.getWidth();
        mHeight = this.mFlipAxis ? this.mResolution.getWidth() : this.mResolution.getHeight();
    }

    /**
     * Does nothing until a camera is bound. Any rotation other than 90, 180 or 270 falls back to
     * ROT0.
     */
    void updateSizeAndTransform() {
        if (this.mCamera != null) {
            this.updateSize();

            int rot = this.mCamera.getCameraInfo().getSensorRotationDegrees(this.mOrientation);

            if (rot == 270) mTransform = ROT270;
            else if (rot == 180) mTransform = ROT180;
            else if (rot == 90) mTransform = ROT90;
            else this.mTransform = ROT0;
        }
    }

    private final ProcessCameraProvider mCameraProvider;
    private int mOrientation;
    /**
     * Doubles as a ratio selector in start(): 0 means 4:3 and any other value means 16:9. It is
     * also passed to setTargetAspectRatio.
     */
    private final int mAspect;
    /**
     * May be null, in which case start() uses 4096 as the long side of the analysis resolution.
     */
    private final Size mMaxResolution;

    private OnDestroyDelegate mDestroyDelegate;

    /**
     * Main looper executor.
     */
    private final CameraAddon.LooperExecuter mExecutor;
    /**
     * Bound to the camera by bindToLifecycle, so the use cases run only while this registry is
     * STARTED or RESUMED.
     */
    private final LifecycleRegistry mLifecycleRegistry;

    /**
     * Create a new capture session.
     */
    public PlatformCaptureStreamImpl(final ProcessCameraProvider pcp, final int orientation, final int aspect, final Size maxresolution, final OnDestroyDelegate dd) {
        mCameraProvider = pcp;
        mOrientation = orientation;
        mAspect = aspect;
        mMaxResolution = maxresolution;
        mDestroyDelegate = dd;
        mExecutor = CameraAddon.LooperExecuter.MainLooperExecutor();
        mLifecycleRegistry = new LifecycleRegistry(this);
    }

    private PendingAutoFocusSettings mPendingAutoFocusSettings = null;
    /**
     * Set when a transform could not be delivered because the texture source was missing or not
     * ready; onNewTexture retries it.
     */
    boolean mPendingNewTransform = false;

    @Override
    public void start(final EnumSet<CameraFeature> features,
                      final EnumSet<CameraPreset> preset,
                      final CameraConstraints constraints) {

        // All work is posted to the UI thread, so start() returns before the camera is bound or
        // any delegate is called.
        CameraAddon.getCurrentContext().runOnUiThread(() -> {
            this.onLifecycleEvent(Lifecycle.Event.ON_START);
            mIsCapturing = true;

            // Once a camera is bound, a later start only moves the lifecycle and reports onStart
            // again, reusing the existing use cases.
            if (mCamera != null) {
                this.delegateOnStart();
                return;
            }

            if (mCameraProvider == null) {
                this.delegateOnError(CameraError.CAMERANOTAVAILABLE, "no camera provider");
                return;
            }

            // The executor is created once and reused across restarts; destroy() shuts it down.
            if (mImageAnalysisExecutor == null) mImageAnalysisExecutor = Executors.newSingleThreadExecutor();

            Preview.Builder pb = new Preview.Builder();
            pb.setTargetRotation(Surface.ROTATION_0); // FIXME Should we support altering orientation?

            ImageCapture.Builder cb = new ImageCapture.Builder()
                    .setTargetRotation(Surface.ROTATION_0)
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY);

            ImageAnalysis.Builder ab = new ImageAnalysis.Builder()
                    .setTargetRotation(Surface.ROTATION_0)
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST);

            // Request the largest analysis resolution allowed by the maximum resolution.
            final float aspectratio = mAspect == 0 ? 4.0f / 3.0f : 16.0f / 9.0f;
            // Example: a max of 1920x1080 gives 1920; with aspect 0 the target is (1920 / 1.333) x
            // 1920 = 1440x1920, and with 16:9 it is 1080x1920. With no max, it is 3072x4096 or
            // 2304x4096.
            final int mainResolution = mMaxResolution != null ? Math.max(mMaxResolution.getWidth(), mMaxResolution.getHeight()) : 4096;
            ab.setTargetResolution(new Size((int) (mainResolution / aspectratio), mainResolution));

            // Preview and capture use the requested aspect ratio.
            pb.setTargetAspectRatio(this.mAspect);
            cb.setTargetAspectRatio(this.mAspect);

            final Preview p = pb.build();
            // Called by CameraX when the preview needs a buffer. Each request creates a fresh
            // external texture at the requested resolution.
            p.setSurfaceProvider(surfaceRequest -> {
                mResolution = surfaceRequest.getResolution();

                this.updateSize();

                final SurfaceTextureExternalSource external = new SurfaceTextureExternalSource(this.mResolution.getWidth(), this.mResolution.getHeight());
                external.setOnReadyListener(() -> {
                    // Once the source is ready, it is published and its transform is sent on the
                    // main looper, and only then is the surface handed to CameraX.
                    external.waitUntilReady();
                    mExecutor.execute(() -> {
                        this.mSource = external;
                        this.updateSizeAndTransform();
                        this.onNewTransform();
                    });
                    surfaceRequest.provideSurface(new Surface(external.getSurfaceTexture()), mExecutor, result -> {

                    });
                });

                // The texture is reported right away, before it is ready, together with the
                // current mTransform; the matching transform follows through onNewTransform.
                this.onNewTexture(external);
            });

            ImageCapture ic = cb.build();
            ImageAnalysis ia = ab.build();
            ia.setAnalyzer(mImageAnalysisExecutor, this);

            mImageCapture = ic;
            mImageAnalysis = ia;

            // Releases any use cases already bound on the shared provider, so this session's three
            // use cases bind alone.
            mCameraProvider.unbindAll();

            final CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA; // TODO Validate with CameraConstraints
            try {
                if (!mCameraProvider.hasCamera(cameraSelector)) {
                    this.delegateOnError(CameraError.CAMERANOTAVAILABLE, "mCameraProvider.hasCamera(cameraSelector) returned false");
                    return;
                }
            } catch (CameraInfoUnavailableException e) {
                this.delegateOnError(CameraError.CAMERANOTAVAILABLE, Log.getStackTraceString(e));
                return;
            }
            try {
                // On failure, mCamera stays null, so a later start() tries the whole binding
                // again.
                mCamera = mCameraProvider.bindToLifecycle(this, cameraSelector, p, ia, ic);
            } catch (IllegalArgumentException | IllegalStateException e) {
                this.delegateOnError(CameraError.CAMERANOTAVAILABLE, Log.getStackTraceString(e));
                return;
            }

            // Computed here as well as in updateSize, so the flag is set before any surface
            // request has run.
            this.mFlipAxis = isAxisFlipped(mCamera, this.mOrientation);
            this.delegateOnStart();
        });
    }

    private void onNewTexture(final SurfaceTextureExternalSource newsource) {
        this.delegateOnNewTexture(newsource, this.mTransform);
        // Sends a transform that was deferred earlier, once the new source has been announced.
        if (mPendingNewTransform) onNewTransform();
    }

    private void onNewTransform() {
        // Defers while the source is absent or not ready; the flag is cleared only when a
        // transform is actually delivered.
        if (this.mSource == null || !this.mSource.isReady()) {
            this.mPendingNewTransform = true;
            return;
        }
        this.mPendingNewTransform = false;
        this.delegateOnNewTransform(this.mWidth, this.mHeight, this.mTransform);
    }


    /**
     * Return true if this session has flipped axis (90 or 270 rotation)
     */
    private boolean isAxisFlipped(final androidx.camera.core.Camera cCamera, final int orientation) {
        final int result = cCamera.getCameraInfo().getSensorRotationDegrees(orientation);
        // Example: 90 / 90 = 1 and 270 / 90 = 3 are odd, so the axes are flipped; 0 and 180 give 0
        // and 2, so they are not.
        return (result / 90) % 2 != 0;
    }

    @Override
    public void pause() {
        CameraAddon.getCurrentContext().runOnUiThread(() -> {
            this.onLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        });
    }

    @Override
    public void resume() {
        CameraAddon.getCurrentContext().runOnUiThread(() -> {
            this.onLifecycleEvent(Lifecycle.Event.ON_RESUME);
        });
    }

    @Override
    public void stop() {
        // Moves the lifecycle to CREATED, which stops the bound use cases but keeps mCamera, so
        // the next start() takes the early-return path.
        CameraAddon.getCurrentContext().runOnUiThread(() -> {
            this.onLifecycleEvent(Lifecycle.Event.ON_STOP);
            mIsCapturing = false;
            this.delegateOnStop();
        });
    }

    @Override
    public boolean isTorchAvailable() {
        // Needs a camera bound by a successful start(); before that mCamera is null.
        return mCamera.getCameraInfo().hasFlashUnit();
    }

    @Override
    public void setTorchEnable(boolean enable) {
        mCamera.getCameraControl().enableTorch(enable);
    }

    private void startAutoFocus(final boolean continuous,
                                final float rx, final float ry, final FocusStreamDelegate callback) {

        this.mContinuous = continuous;
        // Set before the request is issued and cleared in the result listener, so isAdjusting*
        // reports true while the action runs.
        this.mIsFocusing = true;
        // Build an AF anchor
        final MeteringPoint afPoint =
                (new SurfaceOrientedMeteringPointFactory(1.0f, 1.0f)).createPoint(rx, ry);

        final FocusMeteringAction.Builder faBuilder = (new FocusMeteringAction.Builder(afPoint));

        // Continuous mode cancels the action after 5 seconds; otherwise the focus stays locked
        if (!continuous) {
            faBuilder.disableAutoCancel();
        }
        else {
            faBuilder.setAutoCancelDuration(5, TimeUnit.SECONDS);
        }

        final FocusMeteringAction action = faBuilder.build();
        final ListenableFuture<FocusMeteringResult> future = mCamera.getCameraControl().startFocusAndMetering(action);

        // Give up on the focus action after 3 seconds
        mExecutor.handler.postDelayed(() -> {
            // A watchdog on the main looper: cancelling after 3 seconds makes the listener below
            // report failure through CancellationException.
            future.cancel(true);
        }, 3000L);

        // The listener runs on the main looper. Every path clears mIsFocusing, and each non-null
        // callback gets one completed() call with FocusData(-1).
        future.addListener(() -> {
            this.mIsFocusing = false;
            try {
                if (future.isDone()) {
                    final FocusMeteringResult result = future.get();
                    if( callback != null )
                        callback.completed(result.isFocusSuccessful(), new FocusData(-1));
                } else {
                    if (callback != null)
                        callback.completed(false, new FocusData(-1));
                }
            } catch (CancellationException ce) {
                if( callback != null )
                    callback.completed(false, new FocusData(-1));
            } catch (ExecutionException | InterruptedException e) {
                if( callback != null )
                    callback.completed(false, new FocusData(-1));
            }
        }, mExecutor);
    }

    @Override
    public void setAutoFocusEnabled(boolean enable, boolean motionFeedback,
                                    float rx, float ry, FocusStreamDelegate delegate) {

        // Cancel the running focus action; a queued request is started once the cancellation completes
        if (this.mIsFocusing && this.mPendingCancelAutoFocusFuture == null) {
            this.mPendingCancelAutoFocusFuture = mCamera.getCameraControl().cancelFocusAndMetering();
            this.mPendingCancelAutoFocusFuture.addListener(new Runnable() {
                @Override
                public void run() {
                    // Under the lock, the cancel listener clears the focusing state and starts the
                    // latest queued request, unless it was invalidated in the meantime.
                    synchronized (mAutoFocusLock) {
                        mIsFocusing = false;
                        mPendingCancelAutoFocusFuture = null;

                        final PendingAutoFocusSettings pfs = mPendingAutoFocusSettings;
                        mPendingAutoFocusSettings = null;

                        if (pfs != null && pfs.isValid) {
                            startAutoFocus(pfs.continuous, pfs.rx, pfs.ry, pfs.callback);
                        }
                    }
                }
            }, mExecutor);
        }

        if (enable) {
            // If there is a pending cancellation, cache the request and run it once the
            // previous focus action has been cancelled.
            synchronized (mAutoFocusLock) {
                // While a cancellation is pending, the newest request replaces the queued one, and
                // the older one is marked invalid so it is never started.
                if (this.mPendingCancelAutoFocusFuture != null) {
                    // Dismiss previous event if we can
                    if (mPendingAutoFocusSettings != null) {
                        mPendingAutoFocusSettings.isValid = false;
                    }

                    mPendingAutoFocusSettings = new PendingAutoFocusSettings(
                            motionFeedback, rx, ry, delegate);
                    return;
                }
            }
            // motionFeedback is passed as the continuous flag, so it chooses between the 5-second
            // auto-cancel and a locked focus.
            startAutoFocus(motionFeedback, rx, ry, delegate);
        }
        else {
            // Dismiss any pending focus tap operation if any.
            synchronized (mAutoFocusLock) {
                // Disabling does not cancel a running action by itself; it only stops a queued
                // request from starting after the cancellation.
                if (mPendingAutoFocusSettings != null) {
                    mPendingAutoFocusSettings.isValid = false;
                }
            }
        }
    }

    class PendingAutoFocusSettings {
        /**
         * Written under mAutoFocusLock and read by the cancel listener under the same lock.
         */
        boolean isValid = true;
        final boolean continuous;
        final float rx, ry;
        final FocusStreamDelegate callback;

        public PendingAutoFocusSettings(boolean autotrigger, float x, float y, FocusStreamDelegate cb) {
            continuous = autotrigger;
            rx = x;
            ry = y;
            callback = cb;
        }
    }

    @Override
    public void setFocusPoint(float rx, float ry, FocusStreamDelegate delegate) {
        // Keeps the focus mode used by the previous request and moves only the point.
        this.setAutoFocusEnabled(true, this.mContinuous, rx, ry, delegate);
    }

    @Override
    public void setFocusDelegate(FocusStreamDelegate delegate) {
    }

    @Override
    public boolean isAdjustingFocus() {
        return this.mIsFocusing;
    }

    @Override
    public boolean isAdjustingExposure() {
        // Exposure and white balance report the same focus flag, because one metering action
        // covers all three.
        return this.mIsFocusing;
    }

    @Override
    public boolean isAdjustingWhiteBalance() {
        return this.mIsFocusing;
    }

    /**
     * Holds the single in-flight capture; takePicture rejects new requests while it is non-null.
     */
    private CaptureCallback pendingTakePictureCallback = null;

    private void onTakePicture(boolean success, CameraFrame frame) {
        final CaptureCallback queued = this.pendingTakePictureCallback;
        // Clearing the slot first lets completed() start another capture right away.
        this.pendingTakePictureCallback = null; // Release before calling completed()
        if (queued == null) {
            Log.w(CameraAddon.TAG, "Missing callback");
            return;
        }

        queued.completed(success, frame);
    }

    private void onTakePicture(Exception e) {
        // The exception itself is not passed on; the caller sees only failure and the shared error
        // frame.
        this.onTakePicture(false, CameraFrameImpl.ErrorCameraFrame);
    }

    private void onTakePicture(CameraFrame frame) {
        this.onTakePicture(true, frame);
    }

    private boolean canTakePicture() {
        return mImageCapture != null;
    }

    /**
     * Used when takePicture gets a file path; the saved-file output is wrapped with the camera and
     * the current orientation.
     */
    private final ImageCapture.OnImageSavedCallback mSavePictureToFile = new ImageCapture.OnImageSavedCallback() {
        @Override
        public void onImageSaved(ImageCapture.OutputFileResults output) {
            PlatformCaptureStreamImpl.this.onTakePicture(CameraFrameImpl.createForFileOutput(output, mCamera, mOrientation));
        }

        @Override
        public void onError(ImageCaptureException exception) {
            PlatformCaptureStreamImpl.this.onTakePicture(exception);
        }
    };

    /**
     * Used when no file path is given; the captured ImageProxy is wrapped directly.
     */
    private final ImageCapture.OnImageCapturedCallback mPictureCaptureCallback = new ImageCapture.OnImageCapturedCallback() {
        @Override
        public void onCaptureSuccess(ImageProxy image) {
            PlatformCaptureStreamImpl.this.onTakePicture(CameraFrameImpl.createForImageOutput(image, mCamera, mOrientation));
        }

        @Override
        public void onError(ImageCaptureException exception) {
            PlatformCaptureStreamImpl.this.onTakePicture(exception);
        }
    };

    @Override
    public void takePicture(CaptureCallback callback, String file, boolean downsample, boolean passByFile) {
        // A second capture while one is pending, or any capture before start() has built
        // mImageCapture, fails right away on the caller's thread.
        if (this.pendingTakePictureCallback != null || !this.canTakePicture()) {
            callback.completed(false, CameraFrameImpl.ErrorCameraFrame);
            return;
        }

        this.pendingTakePictureCallback = callback;

        // A null or empty path takes the in-memory capture; otherwise CameraX writes the image to
        // that file. In both cases results arrive on the main looper.
        if (file == null || file.isEmpty()) {
            mImageCapture.takePicture(mExecutor, mPictureCaptureCallback);
            return;
        }

        final File path = new File(file);
        final ImageCapture.OutputFileOptions outputFileOptions = (new ImageCapture.OutputFileOptions.Builder(path)).build();
        mImageCapture.takePicture(outputFileOptions, mExecutor, mSavePictureToFile);
    }

    @Override
    public void setCaptureDelegate(CaptureStreamDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public void setAnalyseDelegate(AnalyseStreamDelegate analyser) {
        mAnalyser = analyser;
    }

    @Override
    public void destroy() {
        // The destroy delegate is told first, while the delegates are still attached.
        if (mDestroyDelegate != null) {
            mDestroyDelegate.onDestroy(this);
        }

        // Delegates are cleared before stop(), so the posted stop reaches no onStop listener.
        this.setCaptureDelegate(null);
        this.setAnalyseDelegate(null);

        if (this.mIsCapturing) {
            this.stop();
        }
        if (mImageAnalysisExecutor != null) mImageAnalysisExecutor.shutdown();
    }

    @Override
    public Lifecycle getLifecycle() {
        return mLifecycleRegistry;
    }

    boolean mPausedByApplication = false;

    boolean isRunning() {
        final Lifecycle.State state = this.getLifecycle().getCurrentState();
        // CREATED, INITIALIZED and DESTROYED all count as not running.
        return state == Lifecycle.State.STARTED || state == Lifecycle.State.RESUMED;
    }

    public void onApplicationLifecycleEvent(final Lifecycle.Event event) {
        // Application pause/resume is only forwarded to a session that was running when the
        // application was paused.

        switch(event) {
            case ON_PAUSE:
                // ON_PAUSE while running is recorded and forwarded. ON_PAUSE while not running
                // falls through to the resume check; with the flag false, it is logged and
                // dropped.
                if (this.isRunning()) {
                    mPausedByApplication = true;
                    break;
                }
            case ON_RESUME:
                // ON_RESUME is forwarded only after an application pause was recorded, and the
                // flag is cleared on the way. Other events skip the switch and are forwarded
                // unchanged.
                if (!mPausedByApplication) {
                    Log.d(CameraAddon.TAG, "Ignoring event <" + event + "> since the camera is not running.");
                    return;
                }
                mPausedByApplication = false;
                break;
        }
        this.onLifecycleEvent(event);
    }

    public void onLifecycleEvent(final Lifecycle.Event event) {
        // The registry's state decides whether CameraX keeps the bound use cases running.
        mLifecycleRegistry.handleLifecycleEvent(event);
    }

    public void onOrientationChanged(final int orientation) {
        // Always stored, so a later bind or surface request uses it; the transform is recomputed
        // only when both a camera and a texture source exist.
        mOrientation = orientation;

        if (mCamera == null || mSource == null) return;
        this.updateSizeAndTransform();
        this.onNewTransform();
    }

    @Override
    public void analyze(ImageProxy image) {
        // Read once into a local, since setAnalyseDelegate may change the field from another
        // thread during this call.
        final AnalyseStreamDelegate analyser = mAnalyser;
        if (analyser == null) {
            // With STRATEGY_KEEP_ONLY_LATEST, CameraX delivers no new frame until the current
            // image is closed, so unused frames are closed at once.
            image.close();
            return;
        }

        // The image is not closed here; it goes to the analyser wrapped in the frame.
        analyser.onAnalyze(CameraFrameImpl.createForImageOutput(image, mCamera, this.mOrientation));
    }


    // Helpers
    public void delegateOnStart() {
        if (mDelegate != null) mDelegate.onStart();
    }
    public void delegateOnStop() {
        if (mDelegate != null) mDelegate.onStop();
    }
    public void delegateOnError(CameraError error, String description) {
        if (mDelegate != null)
            mDelegate.onError(error, description != null ? description : "");
    }
    public void delegateOnNewTexture(ExternalTextureSource source, NativeMatrix transform) {
        if (mDelegate != null)
            mDelegate.onNewTexture(source, transform);
    }
    public void delegateOnNewTransform(int width, int height, NativeMatrix transform) {
        if (mDelegate != null)
            mDelegate.onNewTransform(width, height, transform);
    }


    /**
     * Guards mPendingAutoFocusSettings and mPendingCancelAutoFocusFuture between
     * setAutoFocusEnabled and the cancel listener.
     */
    final Object mAutoFocusLock = new Object();
    /**
     * Non-null while a cancelFocusAndMetering call is in flight; the queuing branch in
     * setAutoFocusEnabled checks it.
     */
    private ListenableFuture<Void> mPendingCancelAutoFocusFuture = null;

}
