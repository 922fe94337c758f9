/*
 * Immutable holder for the six coefficients of a 2D affine transform, stored exactly as given.
 * Capture-stream delegates receive it as the preview transform.
 */
package com.dalredor.coffee;

/**
 * 2D affine transform: x' = a*x + c*y + tx, y' = b*x + d*y + ty.
 */
public final class NativeMatrix {

    /*package*/ final float mA;

    /*package*/ final float mB;

    /*package*/ final float mC;

    /*package*/ final float mD;

    /*package*/ final float mTx;

    /*package*/ final float mTy;

    /**
     * Arguments come in the order a, b, c, d, tx, ty: first the x column (a, b), then the y column
     * (c, d), then the translation.
     */
    public NativeMatrix(float a, float b, float c, float d, float tx, float ty) {
        this.mA = a;
        this.mB = b;
        this.mC = c;
        this.mD = d;
        this.mTx = tx;
        this.mTy = ty;
    }

    public float getA() {
        return mA;
    }

    public float getB() {
        return mB;
    }

    public float getC() {
        return mC;
    }

    public float getD() {
        return mD;
    }

    public float getTx() {
        return mTx;
    }

    public float getTy() {
        return mTy;
    }

    @Override
    public String toString() {
        return "NativeMatrix{mA=" + mA + ",mB=" + mB + ",mC=" + mC + ",mD=" + mD + ",mTx=" + mTx + ",mTy=" + mTy + "}";
    }
}
