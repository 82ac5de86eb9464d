/*
 * Keeps the location service switched on or off to match the user's permissions, the stored
 * location settings and whether the app is in the foreground. Every permission update, settings
 * toggle or activity change funnels into updateRunState. That method compares the wanted state
 * with locationService.isEnabled and acts only when the two differ. Switching on also starts one
 * fetch of organization places. Registering with the EnablerHub is the last step of construction,
 * after all fields are set.
 */
package com.zalsavo.faar.service.location.privateapi;

import android.app.Activity;

import com.zalsavo.faar.service.ServiceCallback;
import com.zalsavo.faar.service.enabler.EnablerHub;
import com.zalsavo.faar.service.appstate.LocationEnabler;
import com.zalsavo.faar.service.location.LocationService;
import com.zalsavo.faar.service.place.LocationSink;
import com.zalsavo.faar.service.util.FaarPreferences;
import com.zalsavo.faar.service.util.UserContextProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GimbalLocationEnabler implements LocationEnabler, GeofenceProcessor {
    final static Logger log = LoggerFactory.getLogger(GimbalLocationEnabler.class);

    private final LocationService locationService;
    private final LocationSink placeService;
    private final FaarPreferences settings;
    private final EnablerHub enablerHub;
    private final UserContextProperties userContextProperties;

    /**
     * Held only in memory and false until setPermissionState is called, so location stays off
     * until a caller reports permission.
     */
    private boolean locationPermitted;
    private boolean backgroundPermitted;

    public GimbalLocationEnabler(FaarPreferences settings,
                                 LocationService locationService,
                                 LocationSink placeService,
                                 EnablerHub enablerHub, UserContextProperties userContextProperties) {
        this.settings = settings;
        this.locationService = locationService;
        this.placeService = placeService;
        this.enablerHub = enablerHub;
        this.userContextProperties = userContextProperties;
        enablerHub.register(this);
    }

    @Override
    public void setPermissionState(boolean locationPermitted, boolean backgroundPermitted) {
        this.locationPermitted = locationPermitted;
        this.backgroundPermitted = backgroundPermitted;
        updateRunState();
    }

    @Override
    public boolean isLocationPermitted() {
        return locationPermitted;
    }

    @Override
    public boolean isBackgroundLocationPermitted() {
        // The properties flag overrides the granted permission, so background geofencing counts as
        // not permitted even when the OS has granted it.
        if (userContextProperties.isBackgroundGeofencingDisabled()) {
            return false;
        }
        return backgroundPermitted;
    }

    /**
     * Location runs when it is permitted and enabled in settings, and also either background use
     * is both permitted and enabled or the hub reports the app in the foreground. Example: with
     * permission and the setting on, background not permitted and the app in the background,
     * location is disabled. When the app comes to the foreground, activityChange re-runs this
     * method and location is enabled.
     */
    protected void updateRunState() {
        if (isLocationPermitted()   && isRunnable() &&  //check if we are permitted and runnable before we do background geofencing checks
                ((isBackgroundLocationPermitted() && isBackgroundEnabled()) || enablerHub.isInForeground())) {
            // Because of this isEnabled check, repeated calls do nothing and the places fetch runs
            // only on the switch from disabled to enabled.
            if (!locationService.isEnabled()) {
                log.debug("Enabling location -----");
                locationService.enable();

                // Fetch the organization places once location is enabled
                placeService.fetchOrganizationPlaces(new ServiceCallback() {
                    @Override
                    public void success(Object result) {
                        log.debug("Retrieved OrganizationPlaces");
                    }

                    @Override
                    public void failure(int code, String message) {
                        log.error(message);
                    }
                });
            }
        } else if (locationService.isEnabled() ){
            locationService.disable();
            log.debug("Disabled location -----");
        }
    }

    @Override
    public boolean isRunnable() {
        return settings.isLocationEnabled();
    }

    @Override
    public void setRunnable(boolean runnable) {
        if (runnable) {
            settings.enableLocation();
            updateRunState();
        } else {
            settings.disableLocation();
            updateRunState();
        }
    }

    @Override
    public boolean isBackgroundEnabled() {
        return settings.isBackgroundLocationEnabled();
    }

    @Override
    public void setBackgroundEnabled(boolean backgroundEnabled) {
        if (backgroundEnabled) {
            // Refuses background before the setting is written, so when the properties file
            // disables it the stored setting stays as it was.
            if (userContextProperties.isBackgroundGeofencingDisabled()) {
                throw new IllegalArgumentException("Background geo-fencing disabled in properties file");
            }
            settings.enableBackgroundLocation();
            updateRunState();
        } else {
            settings.disableBackgroundLocation();
            updateRunState();
        }
    }

    @Override
    public void activityChange(Activity activity, boolean isForegroundActivity) {
        updateRunState();
    }
}
