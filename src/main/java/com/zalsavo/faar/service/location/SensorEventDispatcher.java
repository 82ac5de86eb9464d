/*
 * Passes each location fix on: notifyFix gives it to the event log processor first, then to the
 * place worker if one is set, then to every added listener in the order they were added. The event
 * log processor must be set before the first fix arrives, because it is called with no null check.
 * A listener that throws is logged and skipped so the rest still get the fix. Exceptions from the
 * log processor or the place worker reach the caller.
 */
package com.zalsavo.faar.service.location;

import android.content.Context;

import com.zalsavo.faar.service.location.sensors.LocationSensor;
import com.dorrizo.usercontext.privateapi.EventLogProcessor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands each fix of the location sensor to the event log, the place worker and the added
 * listeners.
 */
public class SensorEventDispatcher implements LocationFixListener {
    private static final Logger log = LoggerFactory.getLogger(SensorEventDispatcher.class);

    /**
     * Copy-on-write, so listeners can be added or removed while a fix is being delivered; the loop
     * runs over a snapshot.
     */
    private final List<LocationFixListener> listeners = new CopyOnWriteArrayList<LocationFixListener>();
    private EventLogProcessor eventLogProcessor;
    private LocationFixListener placeWorker;

    public SensorEventDispatcher(LocationSensor locationSensor, Context context) {
    }

    public void setEventLogProcessor(EventLogProcessor eventLogProcessor) {
        this.eventLogProcessor = eventLogProcessor;
    }

    public void setPlaceWorker(LocationFixListener placeWorker) {
        this.placeWorker = placeWorker;
    }

    public void addListener(LocationFixListener listener) {
        listeners.add(listener);
    }

    public void removeListener(LocationFixListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void notifyFix(LocationFix fix) {
        eventLogProcessor.notifyFix(fix);
        if (placeWorker != null) {
            placeWorker.notifyFix(fix);
        }
        for (LocationFixListener listener : listeners) {
            try {
                listener.notifyFix(fix);
            } catch (Exception e) {
                log.error("Listener failed {}", listener, e);
            }
        }
    }
}
