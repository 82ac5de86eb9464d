/*
 * Delivers each event to every listener in turn. A listener that throws is logged, and the
 * remaining listeners still get the event.
 */
package com.zalsavo.faar.service.location.geofence;

import com.zalsavo.faar.service.util.ListenerList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands each place entry and exit to every listener.
 */
public class GeofenceEventRouter extends ListenerList<GeofenceEventListener> {
    private static final Logger log = LoggerFactory.getLogger(GeofenceEventRouter.class);

    public void notifyListeners(GeofenceEvent event) {
        // Iterates the inherited ListenerList directly, since it is Iterable over its listeners.
        for (GeofenceEventListener listener : this) {
            try {
                listener.onGeofenceEvent(event);
            } catch (Exception e) {
                log.error("Listener failed {}", listener, e);
            }
        }
    }
}
