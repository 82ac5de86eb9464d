/*
 * The single callback that pushes each fix to the speed, place and geofence trackers.
 */
package com.zalsavo.faar.service.location;

/**
 * Receives the location fixes of a LocationSensor.
 */
public interface LocationFixListener {
    void notifyFix(LocationFix fix);
}
