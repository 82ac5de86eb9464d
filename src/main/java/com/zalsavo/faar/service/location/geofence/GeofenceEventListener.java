/*
 * Receives place entries and exits from GeofenceEventRouter.
 */
package com.zalsavo.faar.service.location.geofence;

public interface GeofenceEventListener {
    void onGeofenceEvent(GeofenceEvent event);
}
