package com.qlabs.profileengine;

import com.qlabs.profile.Profile;
import com.qlabs.profileengine.performance.Performance;

import java.io.IOException;

/**
 * Builds the user's profile from rules over the context engine's data.
 */
public interface ProfileEngine {

    void setRulesFile(String contents) throws InvalidRuleException, IOException;

    void setExternalRulesFile(String contents) throws InvalidRuleException, IOException;

    Performance getPerformance();

    Profile getProfile();

    void addProfileListener(ProfileListener listener);

    void removeProfileListener(ProfileListener listener);

    boolean isEnabled();

    void startProfiling();

    void stopProfiling();
}
