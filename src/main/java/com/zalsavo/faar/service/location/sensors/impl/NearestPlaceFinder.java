/*
 * Estimates in seconds how long until the device could reach any monitored place, from the last
 * known fix and a cautious travel speed. It indexes the latest private and organization place
 * events by place id and merges both place lists. For each place the user is at, or that the
 * filter allows, it divides distance by speed, adds extra time for places already occupied and
 * subtracts the time since the last fix. notifyFix and markFixTime update the fix and the
 * timestamp the estimate counts from.
 */
package com.zalsavo.faar.service.location.sensors.impl;

import com.zalsavo.faar.protocol.BasePlaceEvent;
import com.zalsavo.faar.protocol.OrganizationPlace;
import com.zalsavo.faar.protocol.OrganizationPlaceEvent;
import com.zalsavo.faar.protocol.Place;
import com.zalsavo.faar.protocol.PlaceEventType;
import com.zalsavo.faar.protocol.PrivatePlace;
import com.zalsavo.faar.protocol.PrivatePlaceEvent;
import com.zalsavo.faar.service.location.LocationFix;
import com.zalsavo.faar.service.location.context.LocationContext;
import com.zalsavo.faar.service.location.model.TravelEstimator;
import com.zalsavo.faar.service.location.sensors.PlaceTimeEstimator;
import com.zalsavo.faar.service.location.speed.SpeedProvider;
import com.zalsavo.faar.service.place.LocationSink;
import com.zalsavo.faar.service.place.GeofenceDispatcher;
import com.zalsavo.faar.service.places.PlaceDispatcher;
import com.zalsavo.faar.service.places.sink.PlaceEventsSink;
import com.zalsavo.faar.service.util.ServiceContext;
import com.dorrizo.usercontext.internal.place.PlaceMonitorFilters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Estimates the time in seconds until the nearest monitored place may be reached.
 */
public class NearestPlaceFinder implements PlaceTimeEstimator {
    private static final Logger log = LoggerFactory.getLogger(NearestPlaceFinder.class);

    private final PlaceEventsSink privatePlaceEventSource;
    private final GeofenceDispatcher organizationPlaceEventSource;
    private final PlaceDispatcher privatePlaceSource;
    private final LocationSink organizationPlaceSource;
    private final TravelEstimator travelEstimator;
    private final SpeedProvider speedProvider;
    private final PlaceMonitorFilters placeFilter;

    /**
     * Starts as a zero-coordinate network fix with lastFixTime at 0. notifyFix replaces both with
     * a real fix and that fix's own timestamp.
     */
    private LocationFix lastFix;
    private long lastFixTime;

    public NearestPlaceFinder(ServiceContext serviceContext, TravelEstimator travelEstimator,
                              SpeedProvider speedProvider, PlaceEventsSink privatePlaceEventSource,
                              GeofenceDispatcher organizationPlaceEventSource, PlaceDispatcher privatePlaceSource,
                              LocationSink organizationPlaceSource, PlaceMonitorFilters placeFilter) {
        this.travelEstimator = travelEstimator;
        this.speedProvider = speedProvider;
        this.privatePlaceEventSource = privatePlaceEventSource;
        this.organizationPlaceEventSource = organizationPlaceEventSource;
        this.privatePlaceSource = privatePlaceSource;
        this.organizationPlaceSource = organizationPlaceSource;
        this.placeFilter = placeFilter;
        lastFix = new LocationFix(0, 0, 0, "network", 0);
    }


    @Override
    public final int timeToNearestPlace(LocationContext locationContext) {

        // A later event for the same place id overwrites an earlier one, so each place keeps at
        // most one event, the last one the source returns.
        Map<Long, PrivatePlaceEvent> privatePlaceMap = new HashMap<Long, PrivatePlaceEvent>();
        for (PrivatePlaceEvent privatePlaceEvent : this.privatePlaceEventSource.getPrivatePlaceEvents()) {
            privatePlaceMap.put(privatePlaceEvent.getPlaceId(), privatePlaceEvent);
        }

        Map<Long, OrganizationPlaceEvent> organizationPlaceMap = new HashMap<Long, OrganizationPlaceEvent>();
        for (OrganizationPlaceEvent organizationPlaceEvent : this.organizationPlaceEventSource.getEvents()) {
            organizationPlaceMap.put(organizationPlaceEvent.getPlaceId(), organizationPlaceEvent);
        }

        // The search starts from Integer.MAX_VALUE, and that value is returned unchanged when no
        // place qualifies.
        return findNearestPlace(locationContext, Integer.MAX_VALUE, privatePlaceMap, organizationPlaceMap);
    }

    private int findNearestPlace(LocationContext locationContext, int currentEstimate,
            Map<Long, PrivatePlaceEvent> privatePlaceMap, Map<Long, OrganizationPlaceEvent> organizationPlaceMap ) {

        Place nearestPlace = null;
        // Uses 1.5 times the recent speed, floored at the converted value of 20.0, so a stationary
        // device never divides by a near-zero speed.
        double speed = speedProvider.getRecentSpeed()*1.5;
        if (speed < SpeedProvider.convertSpeed(20.0)) {
            speed = SpeedProvider.convertSpeed(20.0);
        }

        int bestEstimate = currentEstimate;

        List<Place> nearbyPlaces = new ArrayList<Place>();


        for (PrivatePlace place : privatePlaceSource.getPrivatePlaces()) {
            nearbyPlaces.add(place);
        }

        for (OrganizationPlace place : organizationPlaceSource.getOrganizationPlaces()) {
            nearbyPlaces.add(place);
        }

        for (Place place : nearbyPlaces) {

            BasePlaceEvent occurrence = null;
            // Private and organization ids are looked up in separate maps, so equal ids from the
            // two kinds of place do not collide.
            if(place instanceof PrivatePlace) {
                occurrence = privatePlaceMap.get(place.getId());
            } else if (place instanceof OrganizationPlace) {
                occurrence = organizationPlaceMap.get(place.getId());
            }

            // A place counts if the user is AT it, whatever the filter says, or if the filter
            // allows it.
            if ((occurrence != null && PlaceEventType.AT.name().equals(occurrence.getType()) || placeFilter.allowsPlace(place))) {

                float distanceFromFix = travelEstimator.distanceTo(place, lastFix);
                float estimate =  distanceFromFix / (float)speed;

                // We are already in the place's geofence area
                if (occurrence != null && PlaceEventType.AT.name().equals(occurrence.getType())) {
                    estimate += locationContext.getExtraTimeAtPlace();
                }

                // Elapsed milliseconds are divided as longs, so only whole seconds are subtracted.
                // Example: a distance of 1000 at speed 10 gives 100, and 25,700 ms since the fix
                // subtracts 25, giving 75.
                float estimateAdjustedForLapse = estimate - (System.currentTimeMillis()-this.lastFixTime)/1000;
                
                if (bestEstimate > estimateAdjustedForLapse) {
                    // The cast truncates toward zero, and the result is negative when more time
                    // has passed than the estimate.
                    bestEstimate = (int) estimateAdjustedForLapse;
                    nearestPlace = place;
                }
            }
        }

        log.debug("Nearest place is: {} Time to event: {} seconds - recent speed: {} mph",
                nearestPlace == null ? "NONE" : nearestPlace.getName(),
                bestEstimate,
                ((float) speed / 1620.0 * 3600.0));

        return bestEstimate;
    }


    @Override
    public void notifyFix(LocationFix fix) {
        if (fix != null) {
            lastFix = fix;
            lastFixTime = lastFix.getTime();
        }
    }


    @Override
    public final void markFixTime() {
        // Resets the lapse clock to now without changing the stored fix.
        this.lastFixTime = System.currentTimeMillis();
    }
}
