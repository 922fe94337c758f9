/*
 * Receives progress, completion and error events for an HTTP request. The private CppProxy
 * subclass forwards each event to native code, passing the native reference it was built with.
 */
package com.dalredor.coffee;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Delegate through which C++ receives events from an HTTP request in progress.
 */
public abstract class NativeRequestDelegate {
  public abstract void onProgress(float progress);

  public abstract void onDone(int status, HashMap<String, String> headers, byte[] data);

  public abstract void onError(NativeRequestError error, String reason);

  /**
   * Construction throws on a zero reference, so every proxy holds a nonzero native pointer.
   */
  private static final class CppProxy extends NativeRequestDelegate {
    private final long nativeRef;
    private final AtomicBoolean destroyed = new AtomicBoolean(false);

    private CppProxy(long nativeRef) {
      if (nativeRef == 0)
        throw new RuntimeException("nativeRef is zero");
      this.nativeRef = nativeRef;
    }

    /**
     * getAndSet makes nativeDestroy run at most once, whether the call comes explicitly, from
     * finalize, or from several threads at the same time.
     */
    public void _djinni_private_destroy() {
      if (!destroyed.getAndSet(true))
        nativeDestroy(this.nativeRef);
    }

    /**
     * Releases the native side when the proxy is garbage-collected, unless it was destroyed
     * earlier.
     */
    protected void finalize() throws Throwable {
      _djinni_private_destroy();
      super.finalize();
    }

    @Override
    public void onProgress(float percent) {
      native_onProgress(this.nativeRef, percent);
    }
    private native void native_onProgress(long _nativeRef, float percent);

    @Override
    public void onDone(int status, HashMap<String, String> headers, byte[] data) {
      native_onDone(this.nativeRef, status, headers, data);
    }
    private native void native_onDone(long _nativeRef, int status, HashMap<String, String> headers, byte[] data);

    @Override
    public void onError(NativeRequestError error, String reason) {
      native_onError(this.nativeRef, error, reason);
    }
    private native void native_onError(long _nativeRef, NativeRequestError error, String reason);
    private native void nativeDestroy(long nativeRef);
  }
}
