/*
 * Immutable RGBA colour, one short per channel, that converts to Android's packed ARGB int.
 */
package com.dalredor.coffee;

import android.graphics.Color;

public final class ColorRgba {
    
    public final short mRed;
    
    public final short mGreen;
    
    public final short mBlue;
    
    public final short mAlpha;
    
    public ColorRgba(
            short red,
            short green,
            short blue,
            short alphas) {
        this.mRed = red;
        this.mGreen = green;
        this.mBlue = blue;
        this.mAlpha = alphas;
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

    public short getAlphas() {
        return mAlpha;
    }

    public int toInt()
    {
        // Channels are widened to int with alpha first; each should be in 0–255, e.g. (255, 0, 0,
        // 128) gives 0x80FF0000.
        return Color.argb(mAlpha, mRed, mGreen, mBlue);
    }

    @Override
    public String toString() {
        return "ColorRgba{" +
                "mRed=" + mRed +
                ",mGreen=" + mGreen +
                ",mBlue=" + mBlue +
                ",mAlpha=" + mAlpha +
                "}";
    }
}
