package com.zalsavo.faar.service.places.sink;

import com.zalsavo.faar.protocol.PrivatePlaceEvent;

import java.util.List;

/**
 * Holds the current private-place events.
 */
public interface PlaceEventsSink {
    List<PrivatePlaceEvent> getPrivatePlaceEvents();
}
