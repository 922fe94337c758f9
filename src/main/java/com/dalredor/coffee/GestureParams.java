/*
 * Immutable holder of three gesture timeouts, long press, tap and double tap, set once in the
 * constructor and read through getters.
 */
package com.dalredor.coffee;

public final class GestureParams {

    /*package*/ final int mLongPressTimeout;

    /*package*/ final int mTapTimeout;

    /*package*/ final int mDoubleTapTimeout;
    
    /**
     * Values are stored as given, without range checks; the package-private fields let code in
     * this package read them directly.
     */
    public GestureParams(
            int long_press_timeout,
            int tap_timeout,
            int double_tap_timeout) {
        this.mLongPressTimeout = long_press_timeout;
        this.mTapTimeout = tap_timeout;
        this.mDoubleTapTimeout = double_tap_timeout;
    }

    public int getLongPressTimeout() {
        return mLongPressTimeout;
    }

    public int getTapTimeout() {
        return mTapTimeout;
    }

    public int getDoubleTapTimeout() {
        return mDoubleTapTimeout;
    }

    @Override
    public String toString() {
        return "GestureParams{" +
                "mLongPressTimeout=" + mLongPressTimeout +
                ",mTapTimeout=" + mTapTimeout +
                ",mDoubleTapTimeout=" + mDoubleTapTimeout +
                "}";
    }
}
