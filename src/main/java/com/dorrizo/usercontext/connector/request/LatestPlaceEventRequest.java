/*
 * Gathers the latest place events from two sources: GeofenceDispatcher for organization places and
 * PlaceEventsSink for private places. Each event is converted through a PlaceEventMapper built
 * over LocationSink and PlaceDispatcher. When GeofenceProcessor reports location as not permitted,
 * the callback gets ContextConnectorError's not-enabled code and message, and neither source is
 * read. Otherwise the list is built and delivered within the execute call itself.
 */
package com.dorrizo.usercontext.connector.request;

import com.zalsavo.faar.protocol.OrganizationPlaceEvent;
import com.zalsavo.faar.protocol.PrivatePlaceEvent;
import com.zalsavo.faar.service.location.privateapi.GeofenceProcessor;
import com.zalsavo.faar.service.place.GeofenceDispatcher;
import com.zalsavo.faar.service.place.LocationSink;
import com.zalsavo.faar.service.places.PlaceDispatcher;
import com.zalsavo.faar.service.places.sink.PlaceEventsSink;
import com.zalsavo.faar.service.user.a.UserAccount;
import com.dorrizo.usercontext.Callback;
import com.dorrizo.usercontext.connector.mapper.PlaceMapper;
import com.dorrizo.usercontext.connector.mapper.privateapi.PlaceEventMapper;
import com.dorrizo.usercontext.connector.mapper.privateapi.PrivatePlaceMapper;
import com.dorrizo.usercontext.protocol.ContextConnectorError;
import com.dorrizo.usercontext.protocol.PlaceEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands out the latest organization-place events followed by the latest private-place events,
 * while location is permitted.
 */
public class LatestPlaceEventRequest {
    private final GeofenceDispatcher geofenceDispatcher;
    private final PlaceEventsSink placeEventsSink;
    private final GeofenceProcessor geofenceProcessor;
    private final PlaceEventMapper placeEventMapper;

    public LatestPlaceEventRequest(GeofenceDispatcher geofenceDispatcher, PlaceEventsSink placeEventsSink,
                                   UserAccount userAccount, LocationSink locationSink,
                                   PlaceDispatcher placeDispatcher, GeofenceProcessor geofenceProcessor) {
        this.geofenceDispatcher = geofenceDispatcher;
        this.placeEventsSink = placeEventsSink;
        this.geofenceProcessor = geofenceProcessor;
        // The mapper resolves place ids against this LocationSink and PlaceDispatcher on every map
        // call, so events carry the places as they stand when execute runs.
        this.placeEventMapper = new PlaceEventMapper(locationSink, placeDispatcher, new PlaceMapper(), new PrivatePlaceMapper());
    }

    public void execute(Callback<List<PlaceEvent>> callback) {
        if (!geofenceProcessor.isLocationPermitted()) {
            callback.failure(ContextConnectorError.GIMBAL_NOT_ENABLED.getErrorCode(), ContextConnectorError.GIMBAL_NOT_ENABLED.getErrorMessage());
            return;
        }
        // All organization events come first, then private ones. For example, two organization
        // events and one private event give [org, org, private].
        List<PlaceEvent> events = new ArrayList<PlaceEvent>();
        for (OrganizationPlaceEvent event : geofenceDispatcher.getEvents()) {
            events.add(placeEventMapper.map(event));
        }
        for (PrivatePlaceEvent event : placeEventsSink.getPrivatePlaceEvents()) {
            events.add(placeEventMapper.map(event));
        }
        callback.success(events);
    }
}
