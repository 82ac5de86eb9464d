/*
 * Read by NightCycleScaler, which LocationManager builds with BatterySensorImpl.
 */
package com.zalsavo.faar.service.location.sensors;

public interface BatterySensor {
    /** Battery level as a fraction of full, from 0 to 1. */
    float getBatteryLevel();

    boolean isFullyCharged();
}
