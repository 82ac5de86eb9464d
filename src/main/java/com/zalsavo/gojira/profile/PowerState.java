package com.zalsavo.gojira.profile;

/**
 * Source of the device's power state.
 */
public interface PowerState {

    /**
     * @return true if the device is currently charging
     */
    boolean isCharging();
}
