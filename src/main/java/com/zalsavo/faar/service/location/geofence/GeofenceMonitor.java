/*
 * Detects geofence transitions by comparing consecutive fixes. Each fix rebuilds the set of places
 * whose circle contains it. AT is sent for keys that were absent after the previous fix, and LEFT
 * for keys that are now missing. The stored set is then replaced. notifyFix is synchronized, so
 * concurrent fixes are handled one at a time and their events never interleave; listeners run
 * while the lock is held.
 */
package com.zalsavo.faar.service.location.geofence;

import com.zalsavo.faar.protocol.Place;
import com.zalsavo.faar.protocol.PlaceEventType;
import com.zalsavo.faar.service.location.LocationFix;
import com.zalsavo.faar.service.location.LocationFixListener;
import com.zalsavo.faar.service.location.model.TravelEstimator;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compares each fix with the registry's places and sends an AT event for every place the device
 * has entered and a LEFT event for every place it has left.
 */
public class GeofenceMonitor implements LocationFixListener {
    private static final Logger log = LoggerFactory.getLogger(GeofenceMonitor.class);

    private final GeofenceRegistry registry;
    private final TravelEstimator travelEstimator;
    private final GeofenceEventRouter router;

    /** Places the device is at, keyed by kind and id. */
    private Map<String, Place> inside = new LinkedHashMap<String, Place>();

    public GeofenceMonitor(GeofenceRegistry registry, TravelEstimator travelEstimator, GeofenceEventRouter router) {
        this.registry = registry;
        this.travelEstimator = travelEstimator;
        this.router = router;
    }

    @Override
    public synchronized void notifyFix(LocationFix fix) {
        Map<String, Place> nowInside = new LinkedHashMap<String, Place>();
        for (Place place : registry.getPlaces()) {
            // distanceTo clamps at 0, so 0 means on or inside the radius. For example, 80 m from
            // the centre of a place with a 100 m radius gives 0.
            if (travelEstimator.distanceTo(place, fix) == 0f) {
                // The key joins the simple class name and the id, so a private place and an
                // organization place with the same id stay distinct.
                nowInside.put(place.getClass().getSimpleName() + place.getId(), place);
            }
        }
        for (Map.Entry<String, Place> entry : nowInside.entrySet()) {
            if (!inside.containsKey(entry.getKey())) {
                log.debug("Entered {}", entry.getValue().getName());
                router.notifyListeners(new GeofenceEvent(entry.getValue(), PlaceEventType.AT, fix.getTime()));
            }
        }
        // A place dropped from the registry while the device was inside it is also reported as
        // LEFT on the next fix.
        for (Map.Entry<String, Place> entry : inside.entrySet()) {
            if (!nowInside.containsKey(entry.getKey())) {
                log.debug("Left {}", entry.getValue().getName());
                router.notifyListeners(new GeofenceEvent(entry.getValue(), PlaceEventType.LEFT, fix.getTime()));
            }
        }
        // From here on, the set from this fix is the baseline for the next one. With no earlier
        // fix, every place the fix is inside produces AT.
        inside = nowInside;
    }
}
