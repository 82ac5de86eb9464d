/*
 * Keeps the boolean settings in one private SharedPreferences file, so only this app can read them
 * and they survive restarts.
 */
package com.qualcomm.denali.contextEngineService.dataAbstraction;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * {@link PreferencePersistance} over the "Denali" SharedPreferences.
 */
public class PreferencePersistanceAndroidImpl implements PreferencePersistance {

    private final SharedPreferences preferences;

    public PreferencePersistanceAndroidImpl(Context context) {
        preferences = context.getSharedPreferences("Denali", Context.MODE_PRIVATE);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    @Override
    public void setBoolean(String key, boolean value) {
        // commit writes synchronously before returning, so a read right after setBoolean sees the
        // new value.
        preferences.edit().putBoolean(key, value).commit();
    }

    @Override
    public void clear() {
        // Clears every key in this file, not only the ones set through this class.
        preferences.edit().clear().commit();
    }
}
