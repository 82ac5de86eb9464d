/*
 * Contract for the private-place event sink. LocalPlaceEventsSink and RemotePlaceEventsSink meet
 * it, and PlaceEventsSinkFactory chooses between them.
 */
package com.zalsavo.faar.service.places.sink;

import com.zalsavo.faar.protocol.PrivatePlaceEvent;

import java.util.List;

/**
 * Holds the current private-place events.
 */
public interface PlaceEventsSink {
    List<PrivatePlaceEvent> getPrivatePlaceEvents();

    /**
     * An arrival at or departure from a private place, as the geofence monitor saw it.
     */
    void addPlaceEvent(PrivatePlaceEvent event);
}
