/*
 * Abstract sender of text payloads tagged with an int. Its private CppProxy subclass forwards send
 * to native code along with a stored native handle. The proxy rejects a zero handle when it is
 * built. An atomic flag makes sure the native object is released at most once, whether destroy is
 * called directly, through finalize, or both.
 */
package com.dalredor.coffee;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class TextChannel {

    public abstract void send(int tag, String payload);

    private static final class CppProxy extends TextChannel
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void _djinni_private_destroy()
        {
            // getAndSet returns the previous value, so only the first caller sees false and
            // releases the native object.
            if (!this.destroyed.getAndSet(true))
                nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public void send(int tag, String payload)
        {
            native_send(this.nativeRef, tag, payload);
        }
        private native void native_send(long _nativeRef, int tag, String payload);
    }
}
