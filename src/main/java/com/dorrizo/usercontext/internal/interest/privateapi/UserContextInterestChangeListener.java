/*
 * The profile passed is the profile service's Profile, not the connector's.
 */
package com.dorrizo.usercontext.internal.interest.privateapi;

import com.qlabs.profile.Profile;

/**
 * Told when a new profile changes the interests.
 */
public interface UserContextInterestChangeListener {
    void notifyInterestsChanged(Profile profile);
}
