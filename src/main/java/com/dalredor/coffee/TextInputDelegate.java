/*
 * Abstract receiver for four text-editing events: edit began, edit ended, a change, and return.
 * Its private CppProxy subclass forwards each event to the matching native method along with a
 * stored native handle. The proxy rejects a zero handle in its constructor. An atomic flag guards
 * the release, so calling destroy and then finalizing frees the native object only once.
 */
package com.dalredor.coffee;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class TextInputDelegate {
    public abstract void onEditBegan();

    public abstract void onEditEnded();

    public abstract void onChanged(String text, int start, int lengthBefore, int lengthAfter);

    public abstract void onReturn();

    private static final class CppProxy extends TextInputDelegate
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is refused here, so every proxy that is built holds a nonzero native
            // handle.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void _djinni_private_destroy()
        {
            // The first call flips the flag and sees false, so it releases the native object. A
            // later call, for example from finalize after an explicit destroy, sees true and does
            // nothing.
            if (!this.destroyed.getAndSet(true))
                nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public void onEditBegan()
        {
            native_onEditBegan(this.nativeRef);
        }
        private native void native_onEditBegan(long _nativeRef);

        @Override
        public void onEditEnded()
        {
            native_onEditEnded(this.nativeRef);
        }
        private native void native_onEditEnded(long _nativeRef);

        @Override
        public void onChanged(String text, int start, int lengthBefore, int lengthAfter)
        {
            // The text and the three ints go straight to native code with the handle. Nothing is
            // checked on the Java side.
            native_onChanged(this.nativeRef, text, start, lengthBefore, lengthAfter);
        }
        private native void native_onChanged(long _nativeRef, String text, int start, int lengthBefore, int lengthAfter);

        @Override
        public void onReturn()
        {
            native_onReturn(this.nativeRef);
        }
        private native void native_onReturn(long _nativeRef);
    }
}
