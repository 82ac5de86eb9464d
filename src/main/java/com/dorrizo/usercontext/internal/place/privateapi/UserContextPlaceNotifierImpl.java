package com.dorrizo.usercontext.internal.place.privateapi;

import com.zalsavo.faar.protocol.PrivatePlace;
import com.zalsavo.faar.service.util.WeakListenerRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A listenerRegistry that notifies when a {@link PrivatePlace} changes or is deleted.
 */
public class UserContextPlaceNotifierImpl extends WeakListenerRegistry<UserContextPlaceListener> {

    private final static Logger LOG = LoggerFactory.getLogger(UserContextPlaceNotifierImpl.class);

    /**
     * Notifies all listeners that a modified {@link PrivatePlace} has occurred.
     *
     * @param placeChanged place changed
     */
    public void notifyPlaceChanged(PrivatePlace placeChanged) {
        // A listener that throws is logged and skipped, so every registered listener still gets
        // the call.
        for (UserContextPlaceListener eachListener : this) {
            try {
                eachListener.notifyPlaceChanged(placeChanged);
            } catch (Exception e) {
                LOG.warn("Listener failed", e);
            }
        }
    }

    /**
     * Same per-listener isolation as notifyPlaceChanged; the id is passed on exactly as given.
     */
    public void notifyPlaceDeleted(Long id) {
        for (UserContextPlaceListener eachListener : this) {
            try {
                eachListener.notifyPlaceDeleted(id);
            } catch (Exception e) {
                LOG.warn("Listener failed", e);
            }
        }
    }
}
