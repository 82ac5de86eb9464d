/*
 * Gives a random yes-or-no sampling decision, true about one call in twenty after the byte
 * constructor, and always reports charging as true.
 */
package com.zalsavo.faar.service.location.sensors.impl;

import com.zalsavo.gojira.profile.PowerState;

public final class RandomSampler implements PowerState {

    private double probability;

    public RandomSampler(byte unused) {
        this.probability = 0.05;
    }

    public final boolean shouldSample() {
        if (Math.random() <= probability)
            return true;
        else
            return false;
    }

    /**
     * This constructor leaves probability at 0.0, so shouldSample is true only when Math.random
     * returns exactly 0.0.
     */
    public RandomSampler() {
    }

    @Override
    public final boolean isCharging() {
        return true;
    }

}
