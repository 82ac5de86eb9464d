/*
 * Reads and writes three booleans in one private preferences file, each false when absent. Every
 * enable or disable goes through put, which writes one key with a synchronous commit.
 */
package com.zalsavo.faar.service.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The persisted on/off switches of location and interests, in the "FaarPrefs" file that
 * PreferencesMigrator fills from the registered application's permissions. All are off until set.
 */
public class FaarPreferences {
    /**
     * Package-private, so other classes in this package can use the same file and key names.
     */
    static final String PREFS = "FaarPrefs";
    /**
     * Key behind isLocationEnabled, enableLocation and disableLocation.
     */
    static final String GEOFENCE_PERMISSION = "GEOFENCE_PERMISSION";
    /**
     * Key behind the profile-generation switch.
     */
    static final String INTEREST_PERMISSION = "INTEREST_PERMISSION";
    static final String BACKGROUND_LOCATION = "BACKGROUND_LOCATION";

    private final SharedPreferences prefs;

    /**
     * The client-only flag is not used.
     */
    public FaarPreferences(Context context, boolean clientOnly) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isLocationEnabled() {
        return prefs.getBoolean(GEOFENCE_PERMISSION, false);
    }

    public void enableLocation() {
        put(GEOFENCE_PERMISSION, true);
    }

    public void disableLocation() {
        put(GEOFENCE_PERMISSION, false);
    }

    public boolean isBackgroundLocationEnabled() {
        return prefs.getBoolean(BACKGROUND_LOCATION, false);
    }

    public void enableBackgroundLocation() {
        put(BACKGROUND_LOCATION, true);
    }

    public void disableBackgroundLocation() {
        put(BACKGROUND_LOCATION, false);
    }

    public boolean isProfileGenerationEnabled() {
        return prefs.getBoolean(INTEREST_PERMISSION, false);
    }

    public void enableProfileGeneration() {
        put(INTEREST_PERMISSION, true);
    }

    public void disableProfileGeneration() {
        put(INTEREST_PERMISSION, false);
    }

    private void put(String key, boolean value) {
        // Each call is its own write; commit returns only after the value has been stored.
        prefs.edit().putBoolean(key, value).commit();
    }
}
