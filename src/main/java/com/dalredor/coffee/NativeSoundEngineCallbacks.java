/*
 * Reports audio errors, status changes, missing clips, and clip start and finish events,
 * identified by clip instance, clip and transaction ids. The private CppProxy subclass hands each
 * event to native code together with the native reference it wraps. It uses the same once-only
 * release scheme as the proxy in NativeRequestDelegate.
 */
package com.dalredor.coffee;

import java.util.concurrent.atomic.AtomicBoolean;

/** Callback to report audio related events. */
public abstract class NativeSoundEngineCallbacks {
  public abstract void onError(int code, String msg, String details);

  public abstract void onStatusChanged(int code, String status);

  public abstract void onMissingClip(String clip);

  public abstract void onClipStarted(int clip_instance_id, int clip_id, int transaction_id);

  public abstract void onClipFinished(int clip_instance_id, int clip_id, int transaction_id);

  /**
   * Carries no Java logic of its own; each override just calls its native counterpart with
   * nativeRef prepended.
   */
  private static final class CppProxy extends NativeSoundEngineCallbacks {
    private final long nativeRef;
    private final AtomicBoolean destroyed = new AtomicBoolean(false);

    /**
     * A zero reference is rejected here, so every forwarded call passes a nonzero pointer.
     */
    private CppProxy(long nativeRef) {
      if (nativeRef == 0)
        throw new RuntimeException("nativeRef is zero");
      this.nativeRef = nativeRef;
    }

    /**
     * The atomic flag lets explicit destruction and finalize race without releasing the native
     * object twice.
     */
    public void _djinni_private_destroy() {
      if (!destroyed.getAndSet(true))
        nativeDestroy(this.nativeRef);
    }

    /**
     * Runs during garbage collection; if the object was already destroyed, the flag makes this a
     * no-op.
     */
    protected void finalize() throws Throwable {
      _djinni_private_destroy();
      super.finalize();
    }

    @Override
    public void onError(int code, String msg, String details) {
      native_onError(this.nativeRef, code, msg, details);
    }
    private native void native_onError(long _nativeRef, int code, String msg, String details);

    @Override
    public void onStatusChanged(int code, String status) {
      native_onStatusChanged(this.nativeRef, code, status);
    }
    private native void native_onStatusChanged(long _nativeRef, int code, String status);

    @Override
    public void onMissingClip(String clip) {
      native_onMissingClip(this.nativeRef, clip);
    }
    private native void native_onMissingClip(long _nativeRef, String clip);

    @Override
    public void onClipStarted(int clip_instance_id, int clip_id, int transaction_id) {
      native_onClipStarted(this.nativeRef, clip_instance_id, clip_id, transaction_id);
    }
    private native void native_onClipStarted(long _nativeRef, int clip_instance_id, int clip_id, int transaction_id);

    @Override
    public void onClipFinished(int clip_instance_id, int clip_id, int transaction_id) {
      native_onClipFinished(this.nativeRef, clip_instance_id, clip_id, transaction_id);
    }
    private native void native_onClipFinished(long _nativeRef, int clip_instance_id, int clip_id, int transaction_id);
    private native void nativeDestroy(long nativeRef);
  }
}
