/*
 * Immutable holder of four optional integer bounds for a constraint: max, min, exact and ideal.
 * Each is a boxed Integer that may be null, which toString prints as "null". The fields are
 * package-private, so code in this package can read them directly as well as through the getters.
 */
package com.dalredor.camera;

public final class ConstraintIntRange {
    final Integer mMax;

    final Integer mMin;

    final Integer mExact;

    final Integer mIdeal;

    public ConstraintIntRange(
            Integer Max,
            Integer Min,
            Integer Exact,
            Integer Ideal) {
        this.mMax = Max;
        this.mMin = Min;
        this.mExact = Exact;
        this.mIdeal = Ideal;
    }

    public Integer getMax() {
        return mMax;
    }

    public Integer getMin() {
        return mMin;
    }

    public Integer getExact() {
        return mExact;
    }

    public Integer getIdeal() {
        return mIdeal;
    }

    @Override
    public String toString() {
        return "ConstraintIntRange{" +
                "mMax=" + mMax +
                "," + "mMin=" + mMin +
                "," + "mExact=" + mExact +
                "," + "mIdeal=" + mIdeal +
                "}";
    }
}
