/*
 * Declares a single cancellation callback, onCancel. The private CppProxy subclass forwards that
 * callback to native code using a handle that it checks is nonzero.
 */
package com.dalredor.coffee;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CancellationToken {

    public abstract void onCancel();

    private static final class CppProxy extends CancellationToken {
        private final long nativeRef;

        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef) {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        /**
         * getAndSet makes the release happen once across threads: a second call, or the finalizer
         * after an explicit call, finds true and skips nativeDestroy.
         */
        public void _djinni_private_destroy() {
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }

        protected void finalize() throws java.lang.Throwable {
            _djinni_private_destroy();
            super.finalize();
        }

        public void onCancel() {
            native_onCancel(this.nativeRef);
        }

        private native void native_onCancel(long _nativeRef);

        private native void nativeDestroy(long nativeRef);
    }

}
