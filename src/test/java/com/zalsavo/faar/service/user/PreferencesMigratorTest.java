/*
 * Stores a user application with location and profile permissions, runs
 * PreferencesMigrator.migrate once on a fresh context, and checks the migration version and the
 * permission flags it leaves in the FaarPrefs preferences and on the stored application.
 */
package com.zalsavo.faar.service.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalsavo.faar.protocol.UserApplication;
import com.zalsavo.faar.service.PreferencesMigrator;
import com.zalsavo.faar.service.user.a.UserInterestProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesMigratorTest {

    @Test
    public void firstStartMovesOldPermissionsForward() {
        Context context = RuntimeEnvironment.getApplication();
        UserApplication old = new UserApplication();
        old.setApplicationId(5L);
        old.setLocationPermission(true);
        old.setProfilePermission(true);
        // Stored before migrate so that step 0 has permissions to copy.
        new UserInterestProvider(context).add(old);

        PreferencesMigrator.migrate(context);

        SharedPreferences prefs = context.getSharedPreferences("FaarPrefs", 0);
        // Version 2 means both steps ran; the default 0 would show that none did.
        assertEquals(2, prefs.getInt("MIGRATION_VERSION", 0));
        // Step 0 copies the permissions, step 1 turns them off for an app without subscription.
        assertFalse(prefs.getBoolean("GEOFENCE_PERMISSION", true));
        // A default of true makes these asserts fail if the keys were never written.
        assertFalse(prefs.getBoolean("INTEREST_PERMISSION", true));
        // Read back through a new provider, so the change is in storage and not only in the object
        // passed to add.
        assertTrue(new UserInterestProvider(context).getAll().get(0).isSubscriptionPermission());
    }
}
