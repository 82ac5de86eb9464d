/*
 * Implemented by AbstractProfileManager. There, enable and disable only set the flag that
 * generateProfile checks. Listeners added here receive every update the wrapped manager reports,
 * and custom attributes pass straight through to it.
 */
package com.zalsavo.faar.service.profile;

import com.qlabs.profile.CustomAttributes;
import com.qlabs.profile.Profile;

/**
 * Profile generation, switched on and off by the interests enablers.
 */
public interface ProfileManager {
    boolean isEnabled();

    void enable();

    void disable();

    /**
     * Disables profile generation and deletes the stored profile.
     */
    void disableAndClear();

    Profile getProfileData();

    void addListener(com.zalsavo.gojira.profile.ProfileManager.ProfileManagerListener listener);

    void setCustomAttributes(CustomAttributes customAttributes);

    CustomAttributes getCustomAttributes();

    /**
     * Builds a new profile if generation is enabled.
     */
    void generateProfile();
}
