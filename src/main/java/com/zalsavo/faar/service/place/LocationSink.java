/*
 * Contract for the source of organization places. PlaceWorker fetches them from the server and
 * stores them, while PlaceNoop always has none.
 */
package com.zalsavo.faar.service.place;

import com.zalsavo.faar.protocol.OrganizationPlace;
import com.zalsavo.faar.service.ServiceCallback;
import com.zalsavo.faar.service.location.privateapi.GeofenceProcessor;

import java.util.List;

/**
 * Source of the organization places.
 */
public interface LocationSink {
    /**
     * In the implementations shown, success receives the list of places.
     */
    void fetchOrganizationPlaces(ServiceCallback callback);

    List<OrganizationPlace> getOrganizationPlaces();

    void setGeofenceProcessor(GeofenceProcessor geofenceProcessor);
}
