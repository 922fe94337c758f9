/*
 * Handle returned by NativeApplication.startHttpRequest for cancelling or resuming requests.
 */
package com.dalredor.coffee;

public abstract class NativeRequestHandle {
  public abstract void cancel();

  public abstract void resume();
}
