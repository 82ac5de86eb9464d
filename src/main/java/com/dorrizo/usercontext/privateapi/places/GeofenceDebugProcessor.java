package com.dorrizo.usercontext.privateapi.places;

/**
 * Debug access to the geofencing, handed out by PrivateCoreConnector.
 */
public interface GeofenceDebugProcessor {
}
