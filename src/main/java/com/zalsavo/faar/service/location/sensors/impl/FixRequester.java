/*
 * Turns platform location callbacks into a blocking call. requestFix installs the current receiver
 * and a fresh latch, then waits on the latch. Fixes arrive on a dedicated HandlerThread and go
 * through offer. A fix the receiver accepts counts the latch down and wakes the caller early;
 * otherwise the call returns when the timeout expires. Providers already in runningProviders are
 * not requested again, so each provider's last known fix is offered only on the request that
 * starts it.
 */
package com.zalsavo.faar.service.location.sensors.impl;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;

import com.zalsavo.faar.service.location.LocationFix;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Requests location updates from the platform. Each request adds the providers not yet running,
 * offers their last known fixes first, then blocks until the receiver accepts a fix or the timeout
 * passes. Updates keep running between requests, so GPS can warm up, until stopUpdates.
 */
public class FixRequester {
    private static final Logger log = LoggerFactory.getLogger(FixRequester.class);

    private final LocationManager locationManager;
    /**
     * Gives platform callbacks their own looper, so offer runs on a thread other than the one
     * blocked in requestFix.
     */
    private final HandlerThread callbackThread;
    private final List<String> runningProviders = new ArrayList<String>();

    /**
     * Volatile because the requesting thread writes it while the callback thread reads it in
     * offer.
     */
    private volatile FixReceiver receiver;
    /**
     * Volatile for the same reason: requestFix replaces it while offer counts it down on the
     * callback thread.
     */
    private volatile CountDownLatch accepted;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            offer(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public FixRequester(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        callbackThread = new HandlerThread("FixRequester");
        callbackThread.start();
    }

    public void requestFix(long timeoutMs, FixReceiver receiver, List<String> providers) {
        this.receiver = receiver;
        // New latch for each request, so a count-down from an earlier request can't release this
        // one.
        this.accepted = new CountDownLatch(1);
        for (String provider : providers) {
            if (!runningProviders.contains(provider)) {
                // Offered before updates start, so a recent cached fix can end the wait at once.
                // When the provider has no cached fix, offer ignores the null.
                offer(locationManager.getLastKnownLocation(provider));
                // Zero minimum time and distance ask for every update the provider produces.
                locationManager.requestLocationUpdates(provider, 0L, 0f, listener, callbackThread.getLooper());
                runningProviders.add(provider);
            }
        }
        try {
            accepted.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see that the wait was cut short.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Clearing the receiver makes late callbacks do nothing. Clearing the list makes the next
     * request offer last known fixes and request updates again.
     */
    public void stopUpdates() {
        locationManager.removeUpdates(listener);
        runningProviders.clear();
        receiver = null;
    }

    private void offer(Location location) {
        // Read once into a local, so a concurrent stopUpdates can't null it between the check and
        // the call.
        FixReceiver current = receiver;
        if (location == null || current == null) {
            return;
        }
        LocationFix fix = new LocationFix(location.getLatitude(), location.getLongitude(),
                location.getAccuracy(), location.getProvider(), location.getTime());
        log.trace("Fix from {}", location.getProvider());
        // Every non-null fix goes to the receiver; only its answer decides whether the wait ends.
        if (current.onFixReceived(fix)) {
            accepted.countDown();
        }
    }
}
