/*
 * Walks its registered listeners and calls each with the new profile. Any listener that throws is
 * logged and skipped, so later listeners are still notified.
 */
package com.dorrizo.usercontext.internal.interest.privateapi;

import com.qlabs.profile.Profile;
import com.zalsavo.faar.service.util.WeakListenerRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A listenerRegistry that notifies when the interests of the profile change.
 */
public class UserContextInterestChangeNotifierImpl extends WeakListenerRegistry<UserContextInterestChangeListener> {

    private final static Logger LOG = LoggerFactory.getLogger(UserContextInterestChangeNotifierImpl.class);

    public void notifyInterestsChanged(Profile profile) {
        for (UserContextInterestChangeListener eachListener : this) {
            try {
                eachListener.notifyInterestsChanged(profile);
            } catch (Exception e) {
                // Unlike the content notifier, this warning does not name the failing listener.
                LOG.warn("Listener failed", e);
            }
        }
    }
}
