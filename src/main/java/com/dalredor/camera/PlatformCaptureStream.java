/*
 * Abstract camera stream that a platform implements. It is started with optional feature, preset
 * and constraint sets, can be stopped, paused or resumed, and reports through separately set
 * capture, analysis and focus delegates. It also exposes focus, exposure and white-balance
 * adjustment state, torch control and still capture, with destroy() as the teardown call.
 */
package com.dalredor.camera;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.EnumSet;

public abstract class PlatformCaptureStream {
    /**
     * All three arguments are annotated nullable.
     */
    public abstract void start(@Nullable EnumSet<CameraFeature> features, @Nullable EnumSet<CameraPreset> preset, @Nullable CameraConstraints constraints);

    public abstract void stop();

    public abstract void setCaptureDelegate(@Nullable CaptureStreamDelegate delegate);
    public abstract void setAnalyseDelegate(@Nullable AnalyseStreamDelegate delegate);
    /**
     * Focusing
     */
    public abstract void setFocusDelegate(@Nullable FocusStreamDelegate delegate);

    /**
     * Takes its own optional delegate per call, separate from the one set by setFocusDelegate.
     */
    public abstract void setAutoFocusEnabled(boolean enabled, boolean isReset, float x, float y, @Nullable FocusStreamDelegate delegate);

    public abstract void setFocusPoint(float x, float y, @Nullable FocusStreamDelegate delegate);

    public abstract boolean isAdjustingExposure();

    public abstract boolean isAdjustingFocus();

    public abstract boolean isAdjustingWhiteBalance();

    /**
     * Torch
     */
    public abstract boolean isTorchAvailable();

    public abstract void setTorchEnable(boolean enabled);

    /**
     * Active session control
     */

    public abstract void takePicture(@NonNull CaptureCallback pictureTaken, @Nullable String path, boolean downsample, boolean passByFile);

    public abstract void destroy();

    public abstract void pause();
    public abstract void resume();
}
