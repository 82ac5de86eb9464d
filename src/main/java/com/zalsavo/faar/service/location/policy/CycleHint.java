/*
 * An implementation reports only how many extra rounds it wants.
 */
package com.zalsavo.faar.service.location.policy;

/**
 * Asks LocationFixFinder for more network rounds before GPS is added.
 */
public interface CycleHint {
    int getRequestedCycles();
}
