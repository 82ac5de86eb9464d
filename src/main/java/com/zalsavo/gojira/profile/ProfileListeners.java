/*
 * Holds profile listeners in a weak registry and tells each one the profile changed, handing it
 * the engine. A listener that throws is logged and skipped, and dead references are cleaned up
 * once the loop has finished.
 */
package com.zalsavo.gojira.profile;

import com.qlabs.profileengine.ProfileEngine;
import com.qlabs.profileengine.ProfileListener;
import com.zalsavo.faar.service.util.WeakListenerRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listeners to the Profile
 */
public class ProfileListeners extends WeakListenerRegistry<ProfileListener> {
    private static Logger logger = LoggerFactory.getLogger(ProfileListeners.class);

    public final void notifyProfileUpdated(ProfileEngine profileEngine) {
        for (ProfileListener listener : this) {
            try {
                listener.profileUpdated(profileEngine);
            } catch (Exception x) {
                logger.error("ProfileListener failed - continuing", x);
            }
        }
        cleanupDeadReferences();
    }
}
