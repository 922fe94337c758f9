/*
 * Defines the callback for a finished picture: a byte array that may be null, plus Metadata with
 * size, orientation, path and success or cancel flags. CppProxy forwards each call with its native
 * handle and releases the native object at most once, through _djinni_private_destroy() or
 * finalization.
 */
package com.dalredor.camera;

import androidx.annotation.Nullable;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CompletedCallback {
    public abstract void completed(@Nullable byte[] data, Metadata metadata);

    private static final class CppProxy extends CompletedCallback {
        private final AtomicBoolean destroyed = new AtomicBoolean(false);
        private final long nativeRef;

        private CppProxy(long nativeRef) {
            // Construction fails for a zero handle, so forwarded calls always carry a real
            // reference.
            if (nativeRef == 0L) {
                throw new RuntimeException("nativeRef is zero");
            }
            this.nativeRef = nativeRef;
        }

        public void _djinni_private_destroy() {
            // getAndSet ensures a second call, or the later finalize(), skips nativeDestroy.
            if (!destroyed.getAndSet(true)) {
                nativeDestroy(nativeRef);
            }
        }

        @Override
        protected void finalize() throws Throwable {
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public void completed(@Nullable byte[] data, Metadata metadata) {
            native_completed(nativeRef, data, metadata);
        }

        private native void nativeDestroy(long nativeRef);

        private native void native_completed(long nativeRef, byte[] data, Metadata metadata);
    }
}
