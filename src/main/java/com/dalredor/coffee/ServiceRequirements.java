/*
 * Immutable set of conditions for a scheduled service run: a network type and four boolean device
 * conditions, with getters and a debug string.
 */
package com.dalredor.coffee;

public final class ServiceRequirements {

    final boolean mBatteryNotLow;

    final boolean mDeviceIdle;

    final boolean mExternalPower;

    final RequireNetworkType mNetwork;

    final boolean mStorageNotLow;

    /**
     * The parameters come in a different order from the fields. requiresCharging is stored as
     * mExternalPower and requiresDeviceIdle as mDeviceIdle.
     */
    public ServiceRequirements(RequireNetworkType network, boolean requiresCharging, boolean batteryNotLow, boolean requiresDeviceIdle, boolean storageNotLow) {
        this.mNetwork = network;
        this.mExternalPower = requiresCharging;
        this.mBatteryNotLow = batteryNotLow;
        this.mDeviceIdle = requiresDeviceIdle;
        this.mStorageNotLow = storageNotLow;
    }

    public RequireNetworkType getNetwork() {
        return this.mNetwork;
    }

    public boolean getExternalPower() {
        return this.mExternalPower;
    }

    public boolean getBatteryNotLow() {
        return this.mBatteryNotLow;
    }

    public boolean getDeviceIdle() {
        return this.mDeviceIdle;
    }

    public boolean getStorageNotLow() {
        return this.mStorageNotLow;
    }

    @Override
    public String toString() {
        return "ServiceRequirements{mNetwork=" + this.mNetwork + ",mExternalPower=" + this.mExternalPower + ",mBatteryNotLow=" + this.mBatteryNotLow + ",mDeviceIdle=" + this.mDeviceIdle + ",mStorageNotLow=" + this.mStorageNotLow + "}";
    }
}
