/*
 * Failure categories passed to NativeRequestDelegate.onError with a reason string.
 */
package com.dalredor.coffee;

public enum NativeRequestError {
  UNKNOWN,
  ABORTED,
  TIMEOUT,
  MALFORMED_URL
}
