/*
 * Checks GeofenceProcessor for location permission, then converts every organization place from
 * LocationSink with the static PlaceMapper and hands the new list to the callback in the same
 * call. The list is read fresh on each call, and nothing is cached.
 */
package com.dorrizo.usercontext.connector.request;

import com.zalsavo.faar.protocol.OrganizationPlace;
import com.zalsavo.faar.service.location.privateapi.GeofenceProcessor;
import com.zalsavo.faar.service.place.LocationSink;
import com.zalsavo.faar.service.user.a.UserAccount;
import com.dorrizo.usercontext.Callback;
import com.dorrizo.usercontext.connector.mapper.PlaceMapper;
import com.dorrizo.usercontext.protocol.ContextConnectorError;
import com.dorrizo.usercontext.protocol.Place;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the organization places while location is permitted.
 */
public class OrganizationPlaceRequest {
    private final LocationSink locationSink;
    private final GeofenceProcessor geofenceProcessor;

    public OrganizationPlaceRequest(UserAccount userAccount, LocationSink locationSink, GeofenceProcessor geofenceProcessor) {
        this.locationSink = locationSink;
        this.geofenceProcessor = geofenceProcessor;
    }

    public void execute(Callback<List<Place>> callback) {
        // Fails early with ContextConnectorError's not-enabled code and message, and the callback
        // then never gets success.
        if (!geofenceProcessor.isLocationPermitted()) {
            callback.failure(ContextConnectorError.GIMBAL_NOT_ENABLED.getErrorCode(), ContextConnectorError.GIMBAL_NOT_ENABLED.getErrorMessage());
            return;
        }
        // An empty organization list still succeeds, with an empty list rather than null.
        List<Place> places = new ArrayList<Place>();
        for (OrganizationPlace place : locationSink.getOrganizationPlaces()) {
            places.add(PlaceMapper.map(place));
        }
        callback.success(places);
    }
}
