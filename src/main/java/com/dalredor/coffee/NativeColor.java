/*
 * Holds one color as separate red, green and blue shorts in final fields, with getters and a debug
 * toString.
 */
package com.dalredor.coffee;

/** Wrapper for a memberwise RGB color. */
public final class NativeColor {

  /*package*/final short mRed;

  /*package*/final short mGreen;

  /*package*/final short mBlue;

  /**
   * Values are stored as given, with no range check or clamping.
   */
  public NativeColor(
      short red,
      short green,
      short blue) {
        this.mRed = red;
    this.mGreen = green;
    this.mBlue = blue;
  }

  public short getRed() {
    return mRed;
  }

  public short getGreen() {
    return mGreen;
  }

  public short getBlue() {
    return mBlue;
  }

  @Override
  public String toString() {
    return "NativeColor{" +
            "mRed=" + mRed +
            "," + "mGreen=" + mGreen +
            "," + "mBlue=" + mBlue +
            "}";
  }

}
