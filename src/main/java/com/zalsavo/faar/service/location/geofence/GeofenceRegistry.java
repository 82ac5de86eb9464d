/*
 * Builds a new list on every call, so it always reflects the sources' current places, and callers
 * may change the result without affecting the registry. All private places come first, then the
 * organization places that PlaceMonitorFilters.allowsPlace accepts, each group in its source's
 * order.
 */
package com.zalsavo.faar.service.location.geofence;

import com.zalsavo.faar.protocol.OrganizationPlace;
import com.zalsavo.faar.protocol.Place;
import com.zalsavo.faar.protocol.PrivatePlace;
import com.zalsavo.faar.service.place.LocationSink;
import com.zalsavo.faar.service.places.PlaceDispatcher;
import com.dorrizo.usercontext.internal.place.PlaceMonitorFilters;

import java.util.ArrayList;
import java.util.List;

/**
 * The places being monitored: the private places and the organization places the monitoring
 * filters allow.
 */
public class GeofenceRegistry {
    private final PlaceDispatcher privatePlaceSource;
    private final LocationSink organizationPlaceSource;
    private final PlaceMonitorFilters placeFilter;

    public GeofenceRegistry(PlaceDispatcher privatePlaceSource, LocationSink organizationPlaceSource,
                            PlaceMonitorFilters placeFilter) {
        this.privatePlaceSource = privatePlaceSource;
        this.organizationPlaceSource = organizationPlaceSource;
        this.placeFilter = placeFilter;
    }

    public List<Place> getPlaces() {
        List<Place> places = new ArrayList<Place>();
        // Private places are never filtered.
        for (PrivatePlace place : privatePlaceSource.getPrivatePlaces()) {
            places.add(place);
        }
        // Each organization place is checked on its own; if none pass, the list holds only private
        // places.
        for (OrganizationPlace place : organizationPlaceSource.getOrganizationPlaces()) {
            if (placeFilter.allowsPlace(place)) {
                places.add(place);
            }
        }
        return places;
    }
}
