/*
 * Serves as the organization-place source when there are none. A fetch succeeds at once on the
 * calling thread with an empty list, reads return an empty list, and the geofence processor is
 * ignored.
 */
package com.zalsavo.faar.service.placesync;

import com.zalsavo.faar.protocol.OrganizationPlace;
import com.zalsavo.faar.service.ServiceCallback;
import com.zalsavo.faar.service.location.privateapi.GeofenceProcessor;
import com.zalsavo.faar.service.place.LocationSink;

import java.util.Collections;
import java.util.List;

/**
 * Client-only mode: there are no organization places.
 */
public class PlaceNoop implements LocationSink {

    @Override
    public void fetchOrganizationPlaces(ServiceCallback callback) {
        // Never fails, so a caller waiting on the fetch always gets an empty success.
        callback.success(Collections.emptyList());
    }

    @Override
    public List<OrganizationPlace> getOrganizationPlaces() {
        return Collections.emptyList();
    }

    @Override
    public void setGeofenceProcessor(GeofenceProcessor geofenceProcessor) {
    }
}
