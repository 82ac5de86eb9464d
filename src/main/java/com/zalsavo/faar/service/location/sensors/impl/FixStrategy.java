/*
 * Judges location fixes against the limits in a FixScheduleConfig: whether a fix is recent and
 * accurate enough to use, whether it already meets the ideal accuracy, which of two fixes to keep,
 * and how far the accuracy limit may be relaxed while a search goes on. A smaller accuracy value
 * always counts as the better fix.
 */
package com.zalsavo.faar.service.location.sensors.impl;

import com.zalsavo.faar.service.location.LocationFix;
import com.zalsavo.faar.service.location.schedule.FixScheduleConfig;
import com.zalsavo.faar.service.util.ServiceContext;
import com.dorrizo.usercontext.internal.usage.monitor.UsageMonitor;

/**
 * Accuracy and age criteria for fixes. The acceptable accuracy starts at the ideal one and grows
 * with the time spent searching, up to the maximum.
 */
public class FixStrategy {
    private final FixScheduleConfig config;

    public FixStrategy(FixScheduleConfig config, ServiceContext serviceContext, UsageMonitor usageMonitor) {
        this.config = config;
    }

    public boolean isUsable(LocationFix fix) {
        // A fix's age is the wall clock minus the fix's time, and both limits are inclusive. A fix
        // stamped later than the clock has a negative age and passes the age test.
        return System.currentTimeMillis() - fix.getTime() <= config.getMaxFixAge()
                && fix.getAccuracy() <= config.getMaxAccuracy();
    }

    public boolean isIdeal(LocationFix fix) {
        return fix.getAccuracy() <= config.getIdealAccuracy();
    }

    /**
     * A null current fix loses to any fix. Otherwise the lower accuracy value wins, and on equal
     * accuracy the later fix wins. Equal accuracy with an equal time returns false, so the current
     * fix is kept.
     */
    public boolean isBetter(LocationFix fix, LocationFix current) {
        return current == null || fix.getAccuracy() < current.getAccuracy()
                || (fix.getAccuracy() == current.getAccuracy() && fix.getTime() > current.getTime());
    }

    /** The longest of the elapsed times counts. */
    public float getAcceptableAccuracy(long networkElapsedMs, long gpsElapsedMs, long fixElapsedMs) {
        long elapsedMs = Math.max(networkElapsedMs, Math.max(gpsElapsedMs, fixElapsedMs));
        // Example: ideal 20, relaxation 2 per second, and searches of 5 s, 15 s and 3 s. The
        // longest, 15000 ms, gives 20 + 2 × 15 = 50, and a maximum of 40 caps the result at 40.
        float accuracy = config.getIdealAccuracy() + config.getAccuracyRelaxation() * elapsedMs / 1000f;
        return Math.min(accuracy, config.getMaxAccuracy());
    }
}
