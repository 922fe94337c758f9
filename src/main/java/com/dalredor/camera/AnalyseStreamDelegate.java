/*
 * Defines the callback that receives camera frames for analysis, plus a proxy subclass that
 * forwards each frame to a native object identified by a long handle. The proxy releases that
 * handle at most once, either through an explicit destroy call or from finalization.
 */
package com.dalredor.camera;

import androidx.annotation.NonNull;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Receives camera frames for analysis
 */
public abstract class AnalyseStreamDelegate {
    public abstract void onAnalyze(@NonNull CameraFrame frame);

    private static final class CppProxy extends AnalyseStreamDelegate
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle names no native object, so construction is refused.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void _djinni_private_destroy()
        {
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            _djinni_private_destroy();
            super.finalize();
        }
        public void onAnalyze(@NonNull CameraFrame frame)
        {
            native_onAnalyze(this.nativeRef, frame);
        }
        private native void native_onAnalyze(long _nativeRef, @NonNull CameraFrame frame);
    }
}
