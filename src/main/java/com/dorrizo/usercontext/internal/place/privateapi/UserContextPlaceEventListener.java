/*
 * Gets the connector's PlaceEvent type, not the service's BasePlaceEvent.
 */
package com.dorrizo.usercontext.internal.place.privateapi;

import com.dorrizo.usercontext.protocol.PlaceEvent;

/**
 * Told of each arrival at and departure from a place.
 */
public interface UserContextPlaceEventListener {
    void notifyPlaceEvent(PlaceEvent placeEvent);
}
