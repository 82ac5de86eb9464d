/*
 * Hooks a scaler into the computation of the cycle interval. isEligible gets the location context
 * and the triggers that started the computation, so a scaler can decide from them whether it
 * applies.
 */
package com.zalsavo.faar.service.location;

import com.zalsavo.faar.service.location.context.LocationContext;

import java.util.List;

/**
 * Scales the interval of the next cycle through CycleController.scaleInterval. adjust runs after a
 * wakeup, refresh when the interval is computed again without one.
 */
public interface CycleListener {
    boolean isEligible(LocationContext locationContext, List<LocationTrigger> triggers);

    void adjust(LocationContext locationContext);

    void refresh(LocationContext locationContext);
}
