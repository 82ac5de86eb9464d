package com.dorrizo.usercontext.internal.place.privateapi;

import com.zalsavo.faar.service.location.privateapi.GeofenceProcessor;
import com.zalsavo.faar.service.util.WeakListenerRegistry;
import com.dorrizo.usercontext.protocol.PlaceEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A listenerRegistry that notifies when a {@link PlaceEvent} occurs.
 */
public class UserContextPlaceEventNotifierImpl extends WeakListenerRegistry<UserContextPlaceEventListener> {

    private final static Logger LOG = LoggerFactory.getLogger(UserContextPlaceEventNotifierImpl.class);
    /**
     * Must be set through setGeofenceProcessor before the first notifyPlaceEvent call, because no
     * constructor sets it.
     */
    private GeofenceProcessor geofenceProcessor;

    /**
     * Notifies all listeners that a new {@link PlaceEvent} has occurred, if location is permitted.
     *
     * @param placeEvent the place event
     */
    public void notifyPlaceEvent(PlaceEvent placeEvent) {
        // While location is not permitted the event is dropped for every listener, not kept for
        // later.
        if (geofenceProcessor.isLocationPermitted()) {
            for (UserContextPlaceEventListener eachListener : this) {
                // Each listener is called in turn, so one that throws does not stop the rest from
                // being notified.
                try {
                    eachListener.notifyPlaceEvent(placeEvent);
                } catch (Exception e) {
                    LOG.warn("Listener failed: {}", eachListener, e);
                }
            }
        }
    }

    public void setGeofenceProcessor(GeofenceProcessor geofenceProcessor) {
        this.geofenceProcessor = geofenceProcessor;
    }
}
