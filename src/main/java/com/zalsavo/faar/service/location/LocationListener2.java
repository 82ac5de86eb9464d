package com.zalsavo.faar.service.location;

/**
 * Receives the location fixes of a LocationSensor.
 */
public interface LocationListener2 {
    void notifyFix(LocationFix fix);
}
