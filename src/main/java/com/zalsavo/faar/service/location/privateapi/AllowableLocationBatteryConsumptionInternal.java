/*
 * Held in LocationContext, whose initial value is NORMAL_BATTERY_CONSUMPTION.
 */
package com.zalsavo.faar.service.location.privateapi;

/**
 * How much battery location may use. ULTRA_LOW_BATTERY_CONSUMPTION keeps GPS off.
 */
public enum AllowableLocationBatteryConsumptionInternal {
    NORMAL_BATTERY_CONSUMPTION,
    ULTRA_LOW_BATTERY_CONSUMPTION
}
