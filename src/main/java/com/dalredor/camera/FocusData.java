/*
 * Immutable result of a focus operation carrying a single integer id, passed to
 * FocusStreamDelegate.completed.
 */
package com.dalredor.camera;

public final class FocusData {
    final int mId;

    public FocusData(
            int Id) {
        this.mId = Id;
    }

    public int getId() {
        return mId;
    }

    @Override
    public String toString() {
        return "FocusData{" +
                "mId=" + mId +
                "}";
    }
}
