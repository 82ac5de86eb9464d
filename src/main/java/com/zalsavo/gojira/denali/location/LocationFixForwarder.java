/*
 * Forwards location fixes from a SensorEventDispatcher to the Denali LocationListeners held in
 * this registry. The forwarder subscribes itself to the dispatcher through setProcessor or start.
 * notifyFix turns each incoming LocationFix into a LocationAndroidImpl and passes it to every
 * listener.
 */
package com.zalsavo.gojira.denali.location;

import com.zalsavo.faar.service.location.LocationFix;
import com.zalsavo.faar.service.location.LocationFixListener;
import com.zalsavo.faar.service.location.SensorEventDispatcher;
import com.zalsavo.faar.service.util.WeakListenerRegistry;
import com.qualcomm.denali.contextEngineService.dataAbstraction.Location;
import com.qualcomm.denali.contextEngineService.dataAbstraction.LocationAndroidImpl;
import com.qualcomm.denali.contextEngineService.dataAbstraction.LocationListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationFixForwarder extends WeakListenerRegistry<LocationListener> implements LocationFixListener {

    private static Logger logger = LoggerFactory.getLogger(LocationFixForwarder.class);

    private SensorEventDispatcher processor;

    private void dispatchFix(Location location) {
        for (LocationListener listener : this) {

            try {
                // A listener that fails is logged and skipped, so the rest still receive the fix.
                listener.onLocationChanged(location);
            } catch (Exception x) {
                logger.error("LocationListener failed - continuing", x);
            }
        }
        cleanupDeadReferences();
    }

    @Override
    public void notifyFix(LocationFix fix) {

        // Only provider, latitude, longitude, accuracy and time are copied, and the provider gets
        // a "-faar" suffix, so "gps" becomes "gps-faar".
        LocationAndroidImpl location = new LocationAndroidImpl(fix.getProvider() + "-faar");
        location.setLatitude(fix.getLatitude());
        location.setLongitude(fix.getLongitude());
        location.setAccuracy(fix.getAccuracy());
        location.setTime(fix.getTime());

        dispatchFix(location);
    }

    @Override
    public synchronized void start() {
        // Does nothing until setProcessor has stored a dispatcher.
        if (processor != null) {
            processor.addListener(this);
        }
    }

    @Override
    public synchronized void stop() {
        if (processor != null) {
            processor.removeListener(this);
        }
    }


    public final synchronized void setProcessor(SensorEventDispatcher processor) {
        // The processor can be set only once: any later call throws, even with null or the same
        // dispatcher.
        if (this.processor != null) {
            throw new RuntimeException("Leaking listener on old processor");
        }

        this.processor = processor;

        if (this.processor != null) {
            // Subscribes right away only when listeners are already registered; otherwise start
            // does it later.
            if (getListenerCount() > 0) {
                processor.addListener(this);
            }
        }
    }
}
