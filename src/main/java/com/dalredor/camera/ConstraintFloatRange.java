/*
 * Immutable holder of four optional float bounds for a constraint: max, min, exact and ideal. Each
 * is a boxed Float that may be null, which toString prints as "null". The fields are
 * package-private, so code in this package can read them directly as well as through the getters.
 */
package com.dalredor.camera;

public final class ConstraintFloatRange {
    final Float mMax;

    final Float mMin;

    final Float mExact;

    final Float mIdeal;

    public ConstraintFloatRange(
            Float Max,
            Float Min,
            Float Exact,
            Float Ideal) {
        this.mMax = Max;
        this.mMin = Min;
        this.mExact = Exact;
        this.mIdeal = Ideal;
    }

    public Float getMax() {
        return mMax;
    }

    public Float getMin() {
        return mMin;
    }

    public Float getExact() {
        return mExact;
    }

    public Float getIdeal() {
        return mIdeal;
    }

    @Override
    public String toString() {
        return "ConstraintFloatRange{" +
                "mMax=" + mMax +
                "," + "mMin=" + mMin +
                "," + "mExact=" + mExact +
                "," + "mIdeal=" + mIdeal +
                "}";
    }
}
