/*
 * Keeps the interests manager switched on only while two conditions both hold: a permission flag
 * kept in memory and the profile-generation setting stored in preferences. Both setPermissionState
 * and setRunnable record their input and then call updateRunState, which turns the manager on or
 * off. The instance registers itself with the user service when it is built, so a user deletion
 * turns off and clears the manager.
 */
package com.zalsavo.faar.service.profile.privateapi;

import com.zalsavo.faar.service.profile.ProfileManager;
import com.zalsavo.faar.service.user.UserService;
import com.zalsavo.faar.service.user.UserDeletionListener;
import com.zalsavo.faar.service.util.FaarPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GimbalInterestsEnabler implements InterestsProcessor, UserDeletionListener {

    private static final Logger log = LoggerFactory.getLogger(GimbalInterestsEnabler.class);

    private final FaarPreferences runnableSettings;

    private final ProfileManager interestsManager;

    /**
     * Starts false, so profiling stays off until setPermissionState(true) is called, and the flag
     * is not persisted.
     */
    private boolean permissionState;

    public GimbalInterestsEnabler(
            final FaarPreferences runnableSettings,
            final ProfileManager interestsManager,
            final UserService userService) {
        this.runnableSettings = runnableSettings;
        this.interestsManager = interestsManager;
        userService.addUserListener(this);
    }

    @Override
    public void setPermissionState(final boolean state) {
        permissionState = state;
        updateRunState();
    }

    @Override
    public boolean isProfilingAllowed() {
        return permissionState;
    }

    /**
     * Enables only when both flags are true (true and true), and disables for any other
     * combination; enable or disable is called only when the manager's current state differs.
     */
    protected void updateRunState() {
        if (isProfilingAllowed() && isRunnable()) {
            if (!interestsManager.isEnabled()) {
                log.debug("Enabling interests -----");
                interestsManager.enable();
            }
        } else {
            if (interestsManager.isEnabled()) {
                interestsManager.disable();
                log.debug("Disabled interests -----");
            }
        }
    }

    @Override
    public boolean isRunnable() {
        return runnableSettings.isProfileGenerationEnabled();
    }

    @Override
    public void setRunnable(final boolean runnable) {
        if (runnable) {
            runnableSettings.enableProfileGeneration();
            updateRunState();
        } else {
            runnableSettings.disableProfileGeneration();
            updateRunState();
        }
    }

    @Override
    public void userDeleted() {
        // Neither the permission flag nor the preference is changed here, so a later
        // updateRunState call can turn the manager on again.
        interestsManager.disableAndClear();
    }
}
