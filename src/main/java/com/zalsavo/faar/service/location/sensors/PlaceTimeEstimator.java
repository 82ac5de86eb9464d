package com.zalsavo.faar.service.location.sensors;

import com.zalsavo.faar.service.location.LocationFixListener;
import com.zalsavo.faar.service.location.context.LocationContext;

/**
 * Estimates from the last fix how soon the device may reach a place.
 */
public interface PlaceTimeEstimator extends LocationFixListener {
    /** Seconds to the nearest place, Integer.MAX_VALUE if there is none. */
    int timeToNearestPlace(LocationContext locationContext);

    /** Counts the time since the last fix from now. */
    void markFixTime();
}
