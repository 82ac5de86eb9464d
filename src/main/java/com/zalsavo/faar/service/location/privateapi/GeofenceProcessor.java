/*
 * Location permission and background permission are set together in one call and read back
 * separately. Run state and background monitoring each have their own getter and setter.
 */
package com.zalsavo.faar.service.location.privateapi;

/**
 * Place monitoring switches: permission, run state and background monitoring.
 */
public interface GeofenceProcessor {
    void setPermissionState(boolean locationPermitted, boolean backgroundPermitted);

    boolean isLocationPermitted();

    boolean isBackgroundLocationPermitted();

    boolean isRunnable();

    void setRunnable(boolean runnable);

    boolean isBackgroundEnabled();

    void setBackgroundEnabled(boolean backgroundEnabled);
}
