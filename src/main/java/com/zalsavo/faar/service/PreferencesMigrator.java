/*
 * Brings the app's private preferences up to the latest migration version by running each numbered
 * step in turn from the stored version. The stored user applications are read once before the
 * loop. Every step looks only at the first of them, copying or resetting permission flags in
 * preferences, and step 1 also updates the stored application itself.
 */
package com.zalsavo.faar.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalsavo.faar.protocol.UserApplication;
import com.zalsavo.faar.service.user.a.UserInterestProvider;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreferencesMigrator {
    private static final Logger logger = LoggerFactory.getLogger(PreferencesMigrator.class);

    public static void migrate(Context context) {
        //Add migration logic here for successive releases and increase VERSION_LATEST
        final int VERSION_LATEST = 2;

        SharedPreferences prefs = context.getSharedPreferences("FaarPrefs", Context.MODE_PRIVATE);
        
        int oldVersion = prefs.getInt("MIGRATION_VERSION", 0);//If no migration version exists, we're assuming prefs are old version

        UserInterestProvider uiProvider = new UserInterestProvider(context);
        List<UserApplication> userApplications = uiProvider.getAll();

        SharedPreferences.Editor editor = prefs.edit();

        // Each case bumps the version and commits it together with its own writes. A stored 0 runs
        // step 0 then step 1 and ends at 2, while a stored 2 skips the loop. If the app stops
        // between steps, the next call resumes after the last committed one.
        while (oldVersion < VERSION_LATEST) {
            switch (oldVersion) {
                case 0:
                    if (userApplications != null && userApplications.size() > 0) {
                        UserApplication app = userApplications.get(0);
                        editor.putBoolean("GEOFENCE_PERMISSION", app.isLocationPermission());
                        editor.putBoolean("INTEREST_PERMISSION", app.isProfilePermission());
                        // Sound recognition is switched on only when a boolean stored under the
                        // key FaarPrefs is true; otherwise that permission key is left as it was.
                        if (prefs.getBoolean("FaarPrefs", false)) {
                            editor.putBoolean("SOUND_RECOGNITION_PERMISSION", true);
                        }
                    }

                    //set new migration version
                    oldVersion++;
                    editor.putInt("MIGRATION_VERSION", oldVersion);
                    editor.commit();
                    break;
                case 1:
                    //For an application with an id but no subscription permission, turn off geofence and interest
                    //permissions and turn the subscription permission on
                    if (userApplications != null && userApplications.size() > 0) {
                        UserApplication app = userApplications.get(0);
                        if (app.getApplicationId() != null && !app.isSubscriptionPermission()) {
                            editor.putBoolean("GEOFENCE_PERMISSION", false);
                            editor.putBoolean("INTEREST_PERMISSION", false);
                            app.setSubscriptionPermission(true);
                            uiProvider.update(app);
                        }
                    }
                    oldVersion++;
                    editor.putInt("MIGRATION_VERSION", oldVersion);
                    editor.commit();
                    break;
            }
        }

    }
}
