/*
 * Holds the method, headers, body and timeout for an HTTP request in final fields, as passed to
 * NativeApplication.startHttpRequest.
 */
package com.dalredor.coffee;

import java.util.HashMap;

/** Provides configuration options and data for an HTTP request. */
public final class NativeRequestOptions {

  /*package*/final String mMethod;

  /*package*/final HashMap<String, String> mHeaders;

  /*package*/final byte[] mBody;

  /*package*/final float mTimeout;

  /**
   * The map and array are stored by reference, not copied, so later changes by the caller show
   * through the getters.
   */
  public NativeRequestOptions(
      String method,
      HashMap<String, String> headers,
      byte[] body,
      float timeout) {
        this.mMethod = method;
    this.mHeaders = headers;
    this.mBody = body;
    this.mTimeout = timeout;
  }

  public String getMethod() {
    return mMethod;
  }

  public HashMap<String, String> getHeaders() {
    return mHeaders;
  }

  public byte[] getBody() {
    return mBody;
  }

  public float getTimeout() {
    return mTimeout;
  }

  @Override
  public String toString() {
    // mBody prints as the array's type and identity hash, not its bytes.
    return "NativeRequestOptions{" +
            "mMethod=" + mMethod +
            "," + "mHeaders=" + mHeaders +
            "," + "mBody=" + mBody +
            "," + "mTimeout=" + mTimeout +
            "}";
  }

}
