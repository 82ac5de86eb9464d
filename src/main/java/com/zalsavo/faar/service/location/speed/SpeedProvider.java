/*
 * Turns successive location fixes into a speed. notifyFix divides the distance from the previous
 * fix by the time between the two fixes, and getRecentSpeed reads the result from any thread
 * through the volatile field.
 */
package com.zalsavo.faar.service.location.speed;

import android.location.Location;

import com.zalsavo.faar.service.location.LocationFix;
import com.zalsavo.faar.service.location.LocationFixListener;

/**
 * Recent speed of the device in metres per second, from its last two fixes.
 */
public class SpeedProvider implements LocationFixListener {
    private static final double METRES_PER_MILE = 1609.344;

    private LocationFix lastFix;
    private volatile double recentSpeed;

    public static double convertSpeed(double milesPerHour) {
        // 60 mph gives 60 × 1609.344 / 3600 = 26.8224 m/s.
        return milesPerHour * METRES_PER_MILE / 3600.0;
    }

    public double getRecentSpeed() {
        return recentSpeed;
    }

    @Override
    public synchronized void notifyFix(LocationFix fix) {
        // Only a strictly later fix yields a speed, which keeps the divisor positive. Until two
        // such fixes arrive, the speed stays 0.
        if (lastFix != null && fix.getTime() > lastFix.getTime()) {
            float[] results = new float[1];
            Location.distanceBetween(lastFix.getLatitude(), lastFix.getLongitude(), fix.getLatitude(),
                    fix.getLongitude(), results);
            // The distance in metres over the gap in milliseconds, times 1000: 100 m over 10000 ms
            // gives 10 m/s.
            recentSpeed = results[0] * 1000.0 / (fix.getTime() - lastFix.getTime());
        }
        // Every fix becomes the new reference, even one whose time did not advance.
        lastFix = fix;
    }
}
