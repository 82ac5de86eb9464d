package com.zalsavo.faar.service.profile.privateapi;

import com.zalsavo.faar.service.privateapi.EnableCounter;
import com.zalsavo.faar.service.profile.ProfileManager;
import com.zalsavo.faar.service.user.UserDeletionListener;

/**
 * This class allows usage of reference counting (like {@link EnableCounter}) to control when the
 * {@link ProfileManager} turns profile communication on and off.
 */
public class ProfileEnableCounter extends EnableCounter implements UserDeletionListener {
    private ProfileManager profileManager;

    /**
     * Profile communication follows the consumer count kept by EnableCounter.
     */
    public ProfileEnableCounter(final ProfileManager profileManager) {
        this.profileManager = profileManager;
    }

    @Override
    protected void turnOn() {
        this.profileManager.enable();
    }

    @Override
    protected void turnOff() {
        this.profileManager.disable();
    }

    @Override
    public void userDeleted() {
        this.profileManager.disableAndClear();
    }
}
