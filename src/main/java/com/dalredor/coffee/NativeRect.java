/*
 * Immutable integer rectangle given by origin and size. Accessibility nodes carry their engine
 * bounds in it, and AccessibilityHandler reads y as measured from the surface's bottom edge.
 */
package com.dalredor.coffee;

/**
 * Rectangle in pixels: origin, width and height, stored as given.
 */
public final class NativeRect {

    /*package*/ final int mX;

    /*package*/ final int mY;

    /*package*/ final int mWidth;

    /*package*/ final int mHeight;

    /**
     * Nothing is checked, so a negative width or height is kept as given.
     */
    public NativeRect(int x, int y, int width, int height) {
        this.mX = x;
        this.mY = y;
        this.mWidth = width;
        this.mHeight = height;
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    @Override
    public String toString() {
        return "NativeRect{mX=" + mX + ",mY=" + mY + ",mWidth=" + mWidth + ",mHeight=" + mHeight + "}";
    }
}
