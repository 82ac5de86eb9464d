/*
 * Immutable record built by GeofenceMonitor, delivered through GeofenceEventRouter and turned into
 * protocol place events by GeofenceEventRelay.
 */
package com.zalsavo.faar.service.location.geofence;

import com.zalsavo.faar.protocol.Place;
import com.zalsavo.faar.protocol.PlaceEventType;

/**
 * The device arrived at (AT) or left (LEFT) a place, at the time of the fix that showed it.
 */
public final class GeofenceEvent {
    private final Place place;
    private final PlaceEventType type;
    private final long time;

    public GeofenceEvent(Place place, PlaceEventType type, long time) {
        this.place = place;
        this.type = type;
        this.time = time;
    }

    public Place getPlace() {
        return place;
    }

    public PlaceEventType getType() {
        return type;
    }

    /**
     * Copied from LocationFix.getTime, so it is the provider's fix time in milliseconds, not the
     * moment the change was detected.
     */
    public long getTime() {
        return time;
    }
}
