/*
 * Holds ProfileManagerListener instances in a weak registry and calls each with the manager that
 * updated the profile. A listener that throws is logged and skipped, and dead references are
 * cleaned up after the loop.
 */
package com.zalsavo.gojira.profile;

import com.zalsavo.faar.service.util.WeakListenerRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listeners notified when the profile manager updates the profile.
 */
public class RuleRunnerListeners extends WeakListenerRegistry<ProfileManager.ProfileManagerListener> {

    private static Logger logger = LoggerFactory.getLogger(RuleRunnerListeners.class);


    public final void notifyListeners(ProfileManager manager) {
        for (ProfileManager.ProfileManagerListener listener : this) {
            try {
                listener.onProfileUpdated(manager);
            } catch (Exception x) {
                logger.error("RuleRunnerListener failed - continuing", x);
            }
        }
        cleanupDeadReferences();
    }


}
