/*
 * Mutable settings object shared across the location components. The battery consumption field is
 * volatile, so a value set on one thread is seen by cycles running on another.
 */
package com.zalsavo.faar.service.location.context;

import com.zalsavo.faar.service.location.privateapi.AllowableLocationBatteryConsumptionInternal;

/**
 * Settings the location cycles read: the allowable battery consumption and the extra time added
 * while the device is at a place.
 */
public class LocationContext {
    /** Seconds added to the time to a place the device is already at. */
    private static final int EXTRA_TIME_AT_PLACE = 15 * 60;

    private volatile AllowableLocationBatteryConsumptionInternal batteryConsumption =
            AllowableLocationBatteryConsumptionInternal.NORMAL_BATTERY_CONSUMPTION;

    public AllowableLocationBatteryConsumptionInternal getBatteryConsumption() {
        return batteryConsumption;
    }

    public void setAllowableBatteryConsumption(AllowableLocationBatteryConsumptionInternal batteryConsumption) {
        this.batteryConsumption = batteryConsumption;
    }

    /**
     * Always 900 seconds (15 × 60); nothing can change it per instance.
     */
    public int getExtraTimeAtPlace() {
        return EXTRA_TIME_AT_PLACE;
    }
}
