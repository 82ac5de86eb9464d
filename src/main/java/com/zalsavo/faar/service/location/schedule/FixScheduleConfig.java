/*
 * Constant thresholds exposed through getters. Every instance holds the same values, and no setter
 * can change them.
 */
package com.zalsavo.faar.service.location.schedule;

/**
 * Thresholds for judging location fixes.
 */
public class FixScheduleConfig {
    /** A fix this accurate (metres) ends the search at once. */
    private final float idealAccuracy = 50f;
    /** Metres the acceptable accuracy grows by for every second of searching. */
    private final float accuracyRelaxation = 10f;
    /** No fix less accurate than this (metres) is ever accepted. */
    private final float maxAccuracy = 500f;
    /** Fixes older than this (ms) are ignored. */
    private final long maxFixAge = 2 * 60 * 1000L;

    public float getIdealAccuracy() {
        return idealAccuracy;
    }

    public float getAccuracyRelaxation() {
        return accuracyRelaxation;
    }

    public float getMaxAccuracy() {
        return maxAccuracy;
    }

    /**
     * 2 × 60 × 1000 = 120000 ms, two minutes; the L suffix makes the product a long.
     */
    public long getMaxFixAge() {
        return maxFixAge;
    }
}
