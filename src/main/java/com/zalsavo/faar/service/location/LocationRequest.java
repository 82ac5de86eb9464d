package com.zalsavo.faar.service.location;

/**
 * A request for a location, as GeofenceDispatcher.requestLocation takes it.
 */
public class LocationRequest {
}
