/*
 * Immutable pair of a boolean flag and a periodic schedule, both set once by the constructor. A
 * null schedule is stored as given, and toString then prints it as null.
 */
package com.dalredor.coffee;

public final class ServiceScheduleRequest {
    final boolean mNow;
    final ServiceSchedule mPeriodically;

    public ServiceScheduleRequest(
            boolean now,
            ServiceSchedule periodically) {
        mNow = now;
        mPeriodically = periodically;
    }

    public boolean getNow() {
        return mNow;
    }

    public ServiceSchedule getPeriodically() {
        return mPeriodically;
    }

    @Override
    public String toString() {
        return "ServiceScheduleRequest{" +
                "mNow=" + mNow +
                ",mPeriodically=" + mPeriodically +
                "}";
    }
}
