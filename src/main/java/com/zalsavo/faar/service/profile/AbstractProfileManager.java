/*
 * Wraps the device-level profile manager. The enabled flag gates only generateProfile. Reading,
 * clearing, custom attributes and update forwarding work whatever the flag's value. Updates arrive
 * through onProfileUpdated and go to every listener added with addListener, in the order they were
 * added.
 */
package com.zalsavo.faar.service.profile;

import com.qlabs.profile.CustomAttributes;
import com.qlabs.profile.Profile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the device-level profile manager while enabled, and passes its profile updates on. The
 * listeners are held strongly: the profile engine added at start-up has no other holder.
 */
public abstract class AbstractProfileManager implements ProfileManager,
        com.zalsavo.gojira.profile.ProfileManager.ProfileManagerListener {
    private static final Logger logger = LoggerFactory.getLogger(AbstractProfileManager.class);

    private final com.zalsavo.gojira.profile.ProfileManager profileManager;

    /**
     * Copy-on-write, so addListener may run while onProfileUpdated iterates; each pass sees a
     * snapshot. Adding a listener twice makes it called twice.
     */
    private final List<com.zalsavo.gojira.profile.ProfileManager.ProfileManagerListener> listeners =
            new CopyOnWriteArrayList<com.zalsavo.gojira.profile.ProfileManager.ProfileManagerListener>();
    /**
     * Volatile, so a change made on one thread is seen by generateProfile on another. It starts
     * false, so nothing is generated until enable is called.
     */
    private volatile boolean enabled;

    protected AbstractProfileManager(com.zalsavo.gojira.profile.ProfileManager profileManager) {
        this.profileManager = profileManager;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void enable() {
        enabled = true;
    }

    @Override
    public void disable() {
        enabled = false;
    }

    @Override
    public void disableAndClear() {
        // The flag goes off before clearing, so a generateProfile that checks it afterwards will
        // not rebuild the profile just deleted.
        disable();
        profileManager.clearProfile();
    }

    @Override
    public Profile getProfileData() {
        return profileManager.getProfile();
    }

    @Override
    public void addListener(com.zalsavo.gojira.profile.ProfileManager.ProfileManagerListener listener) {
        listeners.add(listener);
    }

    @Override
    public void setCustomAttributes(CustomAttributes customAttributes) {
        profileManager.saveCustomAttributes(customAttributes);
    }

    @Override
    public CustomAttributes getCustomAttributes() {
        return profileManager.getCustomAttributes();
    }

    @Override
    public void generateProfile() {
        if (!enabled) {
            logger.debug("Profile generation is disabled");
            return;
        }
        profileManager.refreshProfile();
    }

    @Override
    public void onProfileUpdated(com.zalsavo.gojira.profile.ProfileManager manager) {
        for (com.zalsavo.gojira.profile.ProfileManager.ProfileManagerListener listener : listeners) {
            try {
                // Each listener runs in its own try, so one that throws does not stop the rest;
                // its failure is only logged.
                listener.onProfileUpdated(manager);
            } catch (Exception e) {
                logger.error("Profile listener failed - continuing", e);
            }
        }
    }
}
