/*
 * Gets a best location fix from LocationFixFinder, either by polling providers or by judging a fix
 * supplied from outside. Each non-null result goes to the registered fix listeners before it is
 * returned.
 */
package com.zalsavo.faar.service.location.sensors.impl;

import com.zalsavo.faar.service.location.LocationFix;
import com.zalsavo.faar.service.location.LocationFixListener;
import com.zalsavo.faar.service.location.sensors.LocationSensor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationDispatcher implements LocationSensor {
    private static Logger log = LoggerFactory.getLogger(LocationDispatcher.class);

    /**
     * A copy-on-write list, so a listener that adds or removes listeners from inside notifyFix
     * does not break the iteration.
     */
    private final List<LocationFixListener> listeners;
    private final LocationFixFinder fixFinder;

    public LocationDispatcher(LocationFixFinder fixFinder) {
        this.fixFinder = fixFinder;
        this.listeners = new CopyOnWriteArrayList<LocationFixListener>();
    }

    @Override
    public final LocationFix pollFix() {
        LocationFix bestFix = fixFinder.findFix();

        if (bestFix != null) {
            notifyListeners(bestFix);
        }

        return bestFix;
    }

    @Override
    public final LocationFix findFixFrom(LocationFix externalFix) {
        LocationFix bestFix = fixFinder.tryFix(externalFix);
        if (bestFix != null) {
            notifyListeners(bestFix);
        }
        return bestFix;
    }

    /**
     * Each listener runs inside its own try, so one that throws is logged and the rest are still
     * notified. Holding the monitor means add and remove wait until a notification round finishes.
     */
    private void notifyListeners(LocationFix bestFix) {
        synchronized (this) {
            for (LocationFixListener listener : this.listeners) {
                try {
                    listener.notifyFix(bestFix);
                } catch (Throwable t) {
                    log.error("Listener failed {}", listener, t);
                }
            }
        }
    }

    @Override
    public final void addListener(LocationFixListener listener) {
        synchronized (this) {
            this.listeners.add(listener);
        }
    }

    @Override
    public final void removeListener(LocationFixListener listener) {
        synchronized (this) {
            this.listeners.remove(listener);
        }
    }
}
