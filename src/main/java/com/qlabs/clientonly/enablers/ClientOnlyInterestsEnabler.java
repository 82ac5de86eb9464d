package com.qlabs.clientonly.enablers;

import com.zalsavo.faar.service.profile.ProfileManager;
import com.zalsavo.faar.service.profile.privateapi.InterestsProcessor;
import com.zalsavo.faar.service.util.FaarPreferences;

/**
 * Client-only mode: profile generation runs whenever its preference says so; withdrawing the
 * interests permission turns it off.
 */
public class ClientOnlyInterestsEnabler implements InterestsProcessor {
    private final FaarPreferences settings;
    private final ProfileManager profileManager;

    private boolean permitted;

    public ClientOnlyInterestsEnabler(FaarPreferences settings, ProfileManager profileManager) {
        this.settings = settings;
        this.profileManager = profileManager;
    }

    /**
     * Turns profile generation on if its preference is set.
     */
    public void enable() {
        if (isRunnable()) {
            profileManager.enable();
        }
    }

    @Override
    public void setPermissionState(boolean state) {
        permitted = state;
        if (state) {
            enable();
        } else {
            profileManager.disable();
        }
    }

    @Override
    public boolean isProfilingAllowed() {
        return permitted;
    }

    @Override
    public boolean isRunnable() {
        return settings.isProfileGenerationEnabled();
    }

    @Override
    public void setRunnable(boolean runnable) {
        if (runnable) {
            settings.enableProfileGeneration();
            profileManager.enable();
        } else {
            settings.disableProfileGeneration();
            profileManager.disable();
        }
    }
}
