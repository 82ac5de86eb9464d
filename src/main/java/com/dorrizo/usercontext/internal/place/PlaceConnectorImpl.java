/*
 * Implements the place connector: creating, updating, deleting and listing places and points of
 * interest, reading the latest place events, and switching place monitoring on and off. The
 * constructor takes its processors from the processor factory and subscribes the two given
 * listeners to the factory's place notifier and place event notifier. Each request method first
 * calls the inherited authenticate, which reports a failure to the callback when the user cache is
 * not authenticated. Only when that check passes does the method build a fresh request through the
 * request factory and run it. The monitoring switches and filter methods act directly on the
 * cached processors and skip that check.
 */
package com.dorrizo.usercontext.internal.place;

import com.zalsavo.faar.service.ServiceComponent;
import com.zalsavo.faar.service.location.context.LocationContext;
import com.zalsavo.faar.service.location.privateapi.AllowableLocationBatteryConsumptionInternal;
import com.zalsavo.faar.service.location.privateapi.GeofenceProcessor;
import com.dorrizo.usercontext.ContextPlaceMonitoringFilter;
import com.dorrizo.usercontext.internal.place.privateapi.InternalPlaceConnector;
import com.dorrizo.usercontext.internal.place.privateapi.UserContextPlaceEventListener;
import com.dorrizo.usercontext.internal.place.privateapi.UserContextPlaceListener;
import com.dorrizo.usercontext.privateapi.InternalContextConnector;
import com.dorrizo.usercontext.privateapi.RequestFactory;
import com.dorrizo.usercontext.protocol.PrivatePointOfInterest;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaceConnectorImpl extends InternalContextConnector implements
        InternalPlaceConnector {

    private final static Logger LOG = LoggerFactory.getLogger(PlaceConnectorImpl.class);
    private GeofenceProcessor geofenceProcessor;
    /**
     * Holds the factory's geofence store and is used only to set the allowable battery
     * consumption.
     */
    private LocationContext batteryConsumptionProcessor;

    /**
     * Filters added here are consulted by allowsPlace, which asks them only about organization
     * places and ignores any filter that throws.
     */
    private PlaceMonitorFilters placeMonitorFilters;

    public PlaceConnectorImpl(ServiceComponent processorFactory,
                              RequestFactory requestFactory,
                              UserContextPlaceListener userContextPlaceListener,
                              UserContextPlaceEventListener userContextPlaceEventListener) {
        super(processorFactory, requestFactory);
        this.batteryConsumptionProcessor = processorFactory.getGeofenceStore();
        this.geofenceProcessor = processorFactory.getGeofenceProcessor();

        this.placeMonitorFilters = processorFactory.getPlaceProcessor();
        getProcessorFactory().getPlaceNotifier().addListener(userContextPlaceListener);
        getProcessorFactory().getPlaceEventNotifier().addListener(userContextPlaceEventListener);

    }

    @Override
    public void requestLatestPlaceEvents(final com.dorrizo.usercontext.Callback<java.util.List<com.dorrizo.usercontext.protocol.PlaceEvent>> userContextCallback) {
        LOG.info("Call getLatestPlaceEvent");
        if (authenticate(userContextCallback)) {
            // The arguments line up by position with getLatestPlaceEventRequest. The sensor
            // processor serves as the geofence dispatcher, the request processor as the place
            // events sink, the user cache as the user account, the location processor as the
            // location sink and the context processor as the place dispatcher.
            getRequestFactory()
                    .getLatestPlaceEventRequest(
                            getProcessorFactory().getSensorProcessor(),
                            getProcessorFactory().getRequestProcessor(),
                            getProcessorFactory().getUserCache(),
                            getProcessorFactory().getLocationProcessor(),
                            getProcessorFactory().getContextProcessor(),
                            getProcessorFactory().getGeofenceProcessor())
                    .execute(userContextCallback);
        }
    }

    @Override
    public void createPlace(com.dorrizo.usercontext.protocol.Place userContextPlace, final com.dorrizo.usercontext.Callback<com.dorrizo.usercontext.protocol.Place> userContextCallback) {
        if (authenticate(userContextCallback)) {
            // createPlace, updatePlace, deletePlace and allPlaces all build the same private place
            // request from the user cache, the context processor as place dispatcher, and the
            // geofence processor. They differ only in whether they call create, update, delete or
            // execute on it.
            getRequestFactory().getPrivatePlaceRequest(getProcessorFactory().getUserCache(),
                    getProcessorFactory().getContextProcessor(), getProcessorFactory().getGeofenceProcessor()).create(userContextPlace, userContextCallback);
        }
    }

    @Override
    public void updatePlace(com.dorrizo.usercontext.protocol.Place userContextPlace, final com.dorrizo.usercontext.Callback<com.dorrizo.usercontext.protocol.Place> userContextCallback) {
        if (authenticate(userContextCallback)) {
            getRequestFactory().getPrivatePlaceRequest(getProcessorFactory().getUserCache(),
                    getProcessorFactory().getContextProcessor(), getProcessorFactory().getGeofenceProcessor()).update(userContextPlace, userContextCallback);
        }
    }

    @Override
    public void deletePlace(Long id, final com.dorrizo.usercontext.Callback<Void> userContextCallback) {
        if (authenticate(userContextCallback)) {
            getRequestFactory().getPrivatePlaceRequest(getProcessorFactory().getUserCache(),
                    getProcessorFactory().getContextProcessor(), getProcessorFactory().getGeofenceProcessor()).delete(id, userContextCallback);
        }
    }

    @Override
    public void allPlaces(final com.dorrizo.usercontext.Callback<java.util.List<com.dorrizo.usercontext.protocol.Place>> userContextCallback) {
        if (authenticate(userContextCallback)) {
            getRequestFactory().getPrivatePlaceRequest(getProcessorFactory().getUserCache(),
                    getProcessorFactory().getContextProcessor(), getProcessorFactory().getGeofenceProcessor()).execute(userContextCallback);
        }
    }

    @Override
    public void allOrganizationPlaces(final com.dorrizo.usercontext.Callback<java.util.List<com.dorrizo.usercontext.protocol.Place>> userContextCallback) {
        if (authenticate(userContextCallback)) {
            // Organization places pass the location processor as the location sink where private
            // place requests pass the context processor.
            getRequestFactory().getOrganizationPlaceRequest(getProcessorFactory().getUserCache(),
                    getProcessorFactory().getLocationProcessor(), getProcessorFactory().getGeofenceProcessor()).execute(userContextCallback);
        }
    }

    @Override
    public void allPrivatePointsOfInterest(final com.dorrizo.usercontext.Callback<List<PrivatePointOfInterest>> userContextCallback) {
        if (authenticate(userContextCallback)) {
            // The diagnostics component is passed in the beacon processor position of
            // getPrivatePointOfInterestRequest.
            getRequestFactory().getPrivatePointOfInterestRequest(getProcessorFactory().getDiagnostics(),
                    getProcessorFactory().getGeofenceProcessor()).execute(userContextCallback);
        }
    }


    @Override
    public void setAllowableBatteryConsumption(AllowableLocationBatteryConsumptionInternal consumption) {
        // Goes to the geofence store, not to the geofence processor that holds the monitoring
        // flags below.
        batteryConsumptionProcessor.setAllowableBatteryConsumption(consumption);
    }

    @Override
    public boolean isMonitoringPlaces() {
        // Monitoring state is the geofence processor's runnable flag, the same flag that
        // startMonitoringPlaces and stopMonitoringPlaces set.
        return geofenceProcessor.isRunnable();
    }

    @Override
    public void startMonitoringPlaces() {
        geofenceProcessor.setRunnable(true);
    }

    @Override
    public void stopMonitoringPlaces() {
        geofenceProcessor.setRunnable(false);

    }

    @Override
    public boolean isMonitoringPlacesInBackground() {
        // Background monitoring is its own flag, and setting it neither checks nor changes the
        // runnable flag.
        return geofenceProcessor.isBackgroundEnabled();
    }

    @Override
    public void monitorPlacesInBackground() {
        geofenceProcessor.setBackgroundEnabled(true);
    }

    @Override
    public void dontMonitorPlacesInBackground() {
        geofenceProcessor.setBackgroundEnabled(false);
    }

    @Override
    public void addPlaceMonitorFilter(ContextPlaceMonitoringFilter filter) {
        placeMonitorFilters.addFilter(filter);
    }

    @Override
    public void removePlaceMonitorFilter(ContextPlaceMonitoringFilter filter) {
        placeMonitorFilters.removeFilter(filter);
    }
}
