package com.dalredor.coffee;

/**
 * Width and height in pixels, stored as given.
 */
public final class NativeSize {

    /*package*/ final int mWidth;

    /*package*/ final int mHeight;

    public NativeSize(int width, int height) {
        this.mWidth = width;
        this.mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    @Override
    public String toString() {
        return "NativeSize{mWidth=" + mWidth + ",mHeight=" + mHeight + "}";
    }
}
