/*
 * Implements the empty GeofenceDebugProcessor interface. Its constructor takes the geofence
 * monitor and registry, plus PlaceDispatcher for private places and LocationSink for organization
 * places.
 */
package com.dorrizo.usercontext.privateapi.places;

import com.zalsavo.faar.service.location.geofence.GeofenceMonitor;
import com.zalsavo.faar.service.location.geofence.GeofenceRegistry;
import com.zalsavo.faar.service.place.LocationSink;
import com.zalsavo.faar.service.places.PlaceDispatcher;

/**
 * The geofence debug component the service exposes, built over the geofence monitor, its
 * registry and the two place sources; it offers no members.
 */
public class GeofenceDebugProcessorImpl implements GeofenceDebugProcessor {

    public GeofenceDebugProcessorImpl(GeofenceMonitor geofenceMonitor, GeofenceRegistry geofenceRegistry,
                                      PlaceDispatcher placeDispatcher, LocationSink locationSink) {
    }
}
