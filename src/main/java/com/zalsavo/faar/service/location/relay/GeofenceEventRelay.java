/*
 * Turns internal geofence events into protocol place events. The runtime type of the place picks
 * where the event goes, and the shared fill helper copies place id, type name and time into either
 * kind. Places of any other type are dropped without notice.
 */
package com.zalsavo.faar.service.location.relay;

import com.zalsavo.faar.protocol.BasePlaceEvent;
import com.zalsavo.faar.protocol.OrganizationPlace;
import com.zalsavo.faar.protocol.OrganizationPlaceEvent;
import com.zalsavo.faar.protocol.PrivatePlace;
import com.zalsavo.faar.protocol.PrivatePlaceEvent;
import com.zalsavo.faar.service.location.geofence.GeofenceEvent;
import com.zalsavo.faar.service.location.geofence.GeofenceEventListener;
import com.zalsavo.faar.service.place.GeofenceDispatcher;
import com.zalsavo.faar.service.places.sink.PlaceEventsSink;

/**
 * Hands private-place events to the private-place sink and organization-place events to the
 * geofence dispatcher.
 */
public class GeofenceEventRelay implements GeofenceEventListener {
    private final PlaceEventsSink placeEventsSink;
    private final GeofenceDispatcher geofenceDispatcher;

    public GeofenceEventRelay(PlaceEventsSink placeEventsSink, GeofenceDispatcher geofenceDispatcher) {
        this.placeEventsSink = placeEventsSink;
        this.geofenceDispatcher = geofenceDispatcher;
    }

    @Override
    public void onGeofenceEvent(GeofenceEvent event) {
        // PrivatePlace is checked first, so a place that matched both types would go to the
        // private sink.
        if (event.getPlace() instanceof PrivatePlace) {
            placeEventsSink.addPlaceEvent(fill(new PrivatePlaceEvent(), event));
        } else if (event.getPlace() instanceof OrganizationPlace) {
            OrganizationPlaceEvent placeEvent = fill(new OrganizationPlaceEvent(), event);
            // Only organization events carry an organization id, read from the place itself.
            placeEvent.setOrganizationId(((OrganizationPlace) event.getPlace()).getOrganizationId());
            geofenceDispatcher.addPlaceEvent(placeEvent);
        }
    }

    /**
     * Generic, so one helper fills both subclasses and returns the concrete type; the caller can
     * then set subclass fields such as the organization id.
     */
    private static <E extends BasePlaceEvent> E fill(E placeEvent, GeofenceEvent event) {
        placeEvent.setPlaceId(event.getPlace().getId());
        // Stores the enum name, so AT becomes "AT" and LEFT becomes "LEFT".
        placeEvent.setType(event.getType().name());
        placeEvent.setTime(event.getTime());
        return placeEvent;
    }
}
