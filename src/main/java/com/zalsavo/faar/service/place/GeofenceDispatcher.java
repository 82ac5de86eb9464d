/*
 * Contract for the holder of organization-place events. Events come in through addPlaceEvent, are
 * read back with getEvents, and each one is passed to the listeners added here.
 * GeofenceProcessorImpl is the implementation shown.
 */
package com.zalsavo.faar.service.place;

import com.zalsavo.faar.protocol.OrganizationPlaceEvent;
import com.zalsavo.faar.service.RunnerListener;
import com.zalsavo.faar.service.ServiceCallback;
import com.zalsavo.faar.service.location.LocationRequest;

import java.util.List;

/**
 * Holds the current organization-place events and tells its listeners about new ones.
 */
public interface GeofenceDispatcher {
    void addListener(RunnerListener<OrganizationPlaceEvent> listener);

    List<OrganizationPlaceEvent> getEvents();

    /**
     * GeofenceProcessorImpl does not carry out location requests; it hands the callback to
     * Callbacks.rejectUnsupported.
     */
    void requestLocation(LocationRequest request, ServiceCallback<LocationRequest> callback);

    /**
     * An arrival at or departure from an organization place, as the geofence monitor saw it.
     */
    void addPlaceEvent(OrganizationPlaceEvent event);
}
