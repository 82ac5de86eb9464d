/*
 * Passed as a list to CycleListener.isEligible, naming what set off a computation.
 */
package com.zalsavo.faar.service.location;

/**
 * What started a cycle interval computation.
 */
public enum LocationTrigger {
    WAKEUP,
    PLACE_EVENT
}
