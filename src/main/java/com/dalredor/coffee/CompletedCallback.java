/*
 * Completion callback for uploads and downloads; CppProxy wraps a native object handle, forwards
 * completed to it, and frees the native side once, on explicit destroy or at finalization.
 */
package com.dalredor.coffee;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CompletedCallback {
    /**The callback must be called when done, use success to indicate if everything worked,
     * reason_code_or_path is the cache_path for downloads, and the reason code for uploads */
    public abstract void completed(boolean success, String reason_code_or_path);

    private static final class CppProxy extends CompletedCallback
    {
        /**
         * Never 0; the constructor rejects 0.
         */
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        /**
         * Private, so Java code outside this class cannot create proxies.
         */
        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void _djinni_private_destroy()
        {
            // getAndSet makes the release happen once: the first call frees the native object, and
            // later calls, including the one from finalize, do nothing.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public void completed(boolean success, String reason_code_or_path)
        {
            native_completed(this.nativeRef, success, reason_code_or_path);
        }
        private native void native_completed(long _nativeRef, boolean success, String reason_code_or_path);
    }
}
