/*
 * Implements the profile engine interface by delegating to two collaborators. Rule contents go to
 * the DeviceRegistry, and profile reads and enable or disable calls go to the faar ProfileManager.
 * Update callbacks from the gojira ProfileManager are fanned out to the registered
 * ProfileListeners, and each listener is handed this engine, not the manager that fired the
 * callback.
 */
package com.zalsavo.gojira.profile;

import com.qlabs.profile.Profile;
import com.qlabs.profileengine.InvalidRuleException;
import com.qlabs.profileengine.ProfileEngine;
import com.qlabs.profileengine.ProfileListener;
import com.qlabs.profileengine.performance.Performance;
import com.zalsavo.gojira.engine.DeviceRegistry;

import java.io.IOException;

public final class ProfileEngineImpl implements ProfileEngine, ProfileManager.ProfileManagerListener {

    private final DeviceRegistry rulesStore;
    /**
     * Fully qualified because it is a different type from the same-package ProfileManager whose
     * listener interface this class implements.
     */
    private final com.zalsavo.faar.service.profile.ProfileManager profileManager;
    private final ProfileListeners listeners = new ProfileListeners();

    public ProfileEngineImpl(DeviceRegistry rulesStore, com.zalsavo.faar.service.profile.ProfileManager profileManager) {
        this.rulesStore = rulesStore;
        this.profileManager = profileManager;
    }

    @Override
    public final void setRulesFile(String contents) throws InvalidRuleException, IOException {
        rulesStore.setRules(contents);
    }

    @Override
    public final void setExternalRulesFile(String contents) throws InvalidRuleException, IOException {
        rulesStore.setExternalRules(contents);
    }

    @Override
    public final Performance getPerformance() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public final Profile getProfile() {
        return profileManager.getProfileData();
    }

    @Override
    public final void addProfileListener(ProfileListener listener) {
        listeners.addListener(listener);
    }

    @Override
    public final void removeProfileListener(ProfileListener listener) {
        listeners.removeListener(listener);
    }

    @Override
    public final void onProfileUpdated(ProfileManager manager) {
        // The manager argument is ignored; listeners that read the profile back through getProfile
        // get the faar manager's data.
        listeners.notifyProfileUpdated(this);
    }

    @Override
    public final boolean isEnabled() {
        return profileManager.isEnabled();
    }

    @Override
    public final void startProfiling() {
        profileManager.enable();
    }

    @Override
    public final void stopProfiling() {
        profileManager.disable();
    }

}
