/*
 * Stand-in for CameraX, which is not served. The result of a focus action on the stand-in back
 * camera, which always focuses.
 */
package androidx.camera.core;

/**
 * Result of startFocusAndMetering.
 */
public final class FocusMeteringResult {
    private final boolean mFocusSuccessful;

    FocusMeteringResult(boolean focusSuccessful) {
        mFocusSuccessful = focusSuccessful;
    }

    public boolean isFocusSuccessful() {
        return mFocusSuccessful;
    }
}
