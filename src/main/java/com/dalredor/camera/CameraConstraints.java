package com.dalredor.camera;

import androidx.annotation.NonNull;

/**
 * All available camera constraints
 */
public final class CameraConstraints {
    /**
     * The fields are final and never reassigned, but the range objects are the same ones the
     * caller passed in.
     */
    final @NonNull CameraFacingMode mFacingMode;
    final @NonNull ConstraintFloatRange mAspectRatio;
    final @NonNull ConstraintIntRange mFrameRate;
    final @NonNull ConstraintIntRange mHeight;
    final @NonNull ConstraintIntRange mWidth;

    /**
     * Arguments are stored as given, with no null checks and no consistency checks between aspect
     * ratio, width and height.
     */
    public CameraConstraints(@NonNull CameraFacingMode FacingMode,@NonNull ConstraintFloatRange AspectRatio,@NonNull ConstraintIntRange FrameRate,@NonNull ConstraintIntRange Height,@NonNull ConstraintIntRange Width) {
        this.mFacingMode = FacingMode;
        this.mAspectRatio = AspectRatio;
        this.mFrameRate = FrameRate;
        this.mHeight = Height;
        this.mWidth = Width;
    }

    /**
     * Specifies camera facing
     */
    public @NonNull CameraFacingMode getFacingMode() {
        return mFacingMode;
    }

    /**
     * Specifies aspect ratio
     */
    public @NonNull ConstraintFloatRange getAspectRatio() {
        return mAspectRatio;
    }

    /**
     * The frame rate, in frames per second, of the frames captured by the camera
     */
    public @NonNull ConstraintIntRange getFrameRate() {
        return mFrameRate;
    }

    /**
     * The height, in pixels, of the frames requested by the camera
     */
    public @NonNull ConstraintIntRange getHeight() {
        return mHeight;
    }

    /**
     * The width, in pixels, of the frames requested by the camera
     */
    public @NonNull ConstraintIntRange getWidth() {
        return mWidth;
    }

    @Override
    public String toString() {
        return "CameraConstraints{" +
                "mFacingMode=" + mFacingMode +
                "," + "mAspectRatio=" + mAspectRatio +
                "," + "mFrameRate=" + mFrameRate +
                "," + "mHeight=" + mHeight +
                "," + "mWidth=" + mWidth +
                "}";
    }

}
