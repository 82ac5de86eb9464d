/*
 * Declares the place operations: callback-based calls for events, places and points of interest,
 * and direct calls for the monitoring switches, the battery setting and the filters. Each
 * start/stop and background pair sits beside a query of its current state.
 */
package com.dorrizo.usercontext.internal.place.privateapi;

import com.zalsavo.faar.service.location.privateapi.AllowableLocationBatteryConsumptionInternal;
import com.dorrizo.usercontext.Callback;
import com.dorrizo.usercontext.ContextPlaceMonitoringFilter;
import com.dorrizo.usercontext.protocol.Place;
import com.dorrizo.usercontext.protocol.PlaceEvent;
import com.dorrizo.usercontext.protocol.PrivatePointOfInterest;

import java.util.List;

/**
 * The place calls of the connector.
 */
public interface InternalPlaceConnector {
    void requestLatestPlaceEvents(Callback<List<PlaceEvent>> callback);

    void createPlace(Place place, Callback<Place> callback);

    void updatePlace(Place place, Callback<Place> callback);

    /**
     * Takes only the id and answers Void, so success carries no value.
     */
    void deletePlace(Long id, Callback<Void> callback);

    void allPlaces(Callback<List<Place>> callback);

    void allOrganizationPlaces(Callback<List<Place>> callback);

    void allPrivatePointsOfInterest(Callback<List<PrivatePointOfInterest>> callback);

    void setAllowableBatteryConsumption(AllowableLocationBatteryConsumptionInternal consumption);

    boolean isMonitoringPlaces();

    void startMonitoringPlaces();

    void stopMonitoringPlaces();

    boolean isMonitoringPlacesInBackground();

    void monitorPlacesInBackground();

    void dontMonitorPlacesInBackground();

    /**
     * Each filter is a ContextPlaceMonitoringFilter that decides per organization place.
     */
    void addPlaceMonitorFilter(ContextPlaceMonitoringFilter filter);

    void removePlaceMonitorFilter(ContextPlaceMonitoringFilter filter);
}
