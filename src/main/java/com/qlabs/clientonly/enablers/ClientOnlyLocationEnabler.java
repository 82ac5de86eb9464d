package com.qlabs.clientonly.enablers;

import com.zalsavo.faar.service.location.LocationService;
import com.zalsavo.faar.service.location.privateapi.GeofenceProcessor;
import com.zalsavo.faar.service.util.FaarPreferences;

/**
 * Client-only mode: location runs whenever its preference says so; withdrawing the location
 * permission turns it off.
 */
public class ClientOnlyLocationEnabler implements GeofenceProcessor {
    private final FaarPreferences settings;
    private final LocationService locationService;

    private boolean locationPermitted;
    private boolean backgroundPermitted;

    public ClientOnlyLocationEnabler(FaarPreferences settings, LocationService locationService) {
        this.settings = settings;
        this.locationService = locationService;
    }

    public boolean shouldEnable() {
        return isRunnable();
    }

    public void enable() {
        locationService.enable();
    }

    @Override
    public void setPermissionState(boolean locationPermitted, boolean backgroundPermitted) {
        this.locationPermitted = locationPermitted;
        this.backgroundPermitted = backgroundPermitted;
        if (locationPermitted && shouldEnable()) {
            enable();
        } else {
            locationService.disable();
        }
    }

    @Override
    public boolean isLocationPermitted() {
        return locationPermitted;
    }

    @Override
    public boolean isBackgroundLocationPermitted() {
        return backgroundPermitted;
    }

    /** Same preference as the server-mode enabler. */
    @Override
    public boolean isRunnable() {
        return settings.isLocationEnabled();
    }

    @Override
    public void setRunnable(boolean runnable) {
        if (runnable) {
            settings.enableLocation();
            enable();
        } else {
            settings.disableLocation();
            locationService.disable();
        }
    }

    @Override
    public boolean isBackgroundEnabled() {
        return settings.isBackgroundLocationEnabled();
    }

    @Override
    public void setBackgroundEnabled(boolean backgroundEnabled) {
        if (backgroundEnabled) {
            settings.enableBackgroundLocation();
        } else {
            settings.disableBackgroundLocation();
        }
    }
}
