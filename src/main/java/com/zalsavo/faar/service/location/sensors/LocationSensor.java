/*
 * LocationManager hands out LocationDispatcher through this interface. pollFix gets a fix on
 * demand, and findFixFrom starts from a fix the caller supplies.
 */
package com.zalsavo.faar.service.location.sensors;

import com.zalsavo.faar.service.location.LocationFix;
import com.zalsavo.faar.service.location.LocationFixListener;

/**
 * Source of location fixes: polled by the cycles, or fed with outside fixes.
 */
public interface LocationSensor {
    LocationFix pollFix();

    LocationFix findFixFrom(LocationFix externalFix);

    void addListener(LocationFixListener listener);

    void removeListener(LocationFixListener listener);
}
