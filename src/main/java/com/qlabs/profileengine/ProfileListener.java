package com.qlabs.profileengine;

/**
 * Told when the profile engine has a new profile.
 */
public interface ProfileListener {
    void profileUpdated(ProfileEngine profileEngine);
}
