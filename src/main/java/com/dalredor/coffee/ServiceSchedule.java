/*
 * Immutable pair of a minimum interval and a requirements object, both set once by the constructor
 * and read back through the getters and toString. Neither value is checked, so a negative interval
 * or a null requirements object is stored as given.
 */
package com.dalredor.coffee;

public final class ServiceSchedule {
    final int mMinInterval;
    final ServiceRequirements mRequirements;

    public ServiceSchedule(
            int minInterval,
            ServiceRequirements requirements) {
        mMinInterval = minInterval;
        mRequirements = requirements;
    }

    public int getMinInterval() {
        return mMinInterval;
    }

    public ServiceRequirements getRequirements() {
        return mRequirements;
    }

    @Override
    public String toString() {
        return "ServiceSchedule{" +
                "mMinInterval=" + mMinInterval +
                ",mRequirements=" + mRequirements +
                "}";
    }
}
