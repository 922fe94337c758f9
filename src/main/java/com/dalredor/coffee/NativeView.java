/*
 * Holds an integer view id and its content bounds NativeRect in final fields, with getters and a
 * debug string.
 */
package com.dalredor.coffee;

public final class NativeView {

    final int mId;

    final NativeRect mRect;

    public NativeView(int nsViewId, NativeRect contentBounds) {
        this.mId = nsViewId;
        this.mRect = contentBounds;
    }

    public int getId() {
        return this.mId;
    }

    public NativeRect getRect() {
        return this.mRect;
    }

    @Override
    public String toString() {
        return "NativeView{mId=" + this.mId + ",mRect=" + this.mRect + "}";
    }
}
