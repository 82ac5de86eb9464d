/*
 * Collects the fixes of one search through its FixStrategy. addFix keeps the best usable fix, and
 * findFix releases it once its accuracy is within the limit the strategy allows for the time spent
 * searching. Both methods are synchronized, so fixes added from a callback thread and polling from
 * another thread see one consistent state.
 */
package com.zalsavo.faar.service.location.sensors.impl;

import com.zalsavo.faar.service.location.LocationFix;
import com.zalsavo.faar.service.location.policy.LocationPollPolicy;
import com.zalsavo.faar.service.util.ServiceContext;

/**
 * Keeps the best fix of one search.
 */
public class FixSelector {
    private final FixStrategy strategy;
    /**
     * Null until the first usable fix, and findFix returns null while it is.
     */
    private LocationFix bestFix;

    public FixSelector(FixStrategy strategy, LocationPollPolicy pollPolicy, ServiceContext serviceContext) {
        this.strategy = strategy;
    }

    /**
     * Keeps the fix if it is usable and better than the best so far. Returns true when it is
     * ideal, so the search can end.
     */
    public synchronized boolean addFix(LocationFix fix) {
        if (!strategy.isUsable(fix)) {
            return false;
        }
        if (strategy.isBetter(fix, bestFix)) {
            bestFix = fix;
        }
        // Ideal is judged on the new fix even when it did not replace the best one.
        return strategy.isIdeal(fix);
    }

    public synchronized LocationFix getBestFix() {
        return bestFix;
    }

    /**
     * Returns the best fix if it is accurate enough for the time searched so far, else null.
     */
    public synchronized LocationFix findFix(long networkElapsedMs, long gpsElapsedMs, long fixElapsedMs) {
        if (bestFix != null
                && bestFix.getAccuracy() <= strategy.getAcceptableAccuracy(networkElapsedMs, gpsElapsedMs, fixElapsedMs)) {
            return bestFix;
        }
        return null;
    }
}
