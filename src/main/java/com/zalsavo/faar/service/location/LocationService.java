/*
 * Thin on/off layer over CycleController. enable and disable check isRunning first, so calling
 * either twice never starts or stops the controller twice. As a geofence listener, every place
 * entry or exit makes the controller compute the next interval again without waiting for a wakeup.
 */
package com.zalsavo.faar.service.location;

import com.zalsavo.faar.service.location.geofence.GeofenceEvent;
import com.zalsavo.faar.service.location.geofence.GeofenceEventListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The on/off switch of the location cycles. A place event sets the next wakeup again, since the
 * time to the nearest place has changed.
 */
public class LocationService implements GeofenceEventListener {
    private static final Logger log = LoggerFactory.getLogger(LocationService.class);

    private final CycleController cycleController;

    LocationService(CycleController cycleController) {
        this.cycleController = cycleController;
    }

    public void enable() {
        if (!cycleController.isRunning()) {
            log.debug("Location cycles on");
            cycleController.start();
        }
    }

    public void disable() {
        if (cycleController.isRunning()) {
            log.debug("Location cycles off");
            cycleController.stop();
        }
    }

    public boolean isEnabled() {
        return cycleController.isRunning();
    }

    /**
     * Same as disable; the service holds nothing else to release.
     */
    public void shutdown() {
        disable();
    }

    @Override
    public void onGeofenceEvent(GeofenceEvent event) {
        // The event's content is not read; any entry or exit triggers the same refresh.
        cycleController.refresh();
    }
}
