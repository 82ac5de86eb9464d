/*
 * Turns a fix and a place into the distance left to the edge of the place's circle;
 * GeofenceMonitor counts exactly 0 as inside.
 */
package com.zalsavo.faar.service.location.model;

import android.location.Location;

import com.zalsavo.faar.protocol.Place;
import com.zalsavo.faar.service.location.LocationFix;

/**
 * Distance a device must travel from a fix to reach a place's circle.
 */
public class TravelEstimator {

    /** Metres from the fix to the edge of the place, 0 when the fix lies inside it. */
    public float distanceTo(Place place, LocationFix fix) {
        float[] results = new float[1];
        Location.distanceBetween(fix.getLatitude(), fix.getLongitude(), place.getLatitude(),
                place.getLongitude(), results);
        // 350 m to the centre with a 200 m radius gives 150; with a 400 m radius, −50 is clamped
        // to 0.
        return Math.max(0f, results[0] - (float) place.getRadius());
    }
}
