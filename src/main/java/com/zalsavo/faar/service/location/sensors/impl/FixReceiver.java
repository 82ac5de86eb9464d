/*
 * FixRequester calls this for each fix; returning true releases the waiting request.
 */
package com.zalsavo.faar.service.location.sensors.impl;

import com.zalsavo.faar.service.location.LocationFix;

public interface FixReceiver {
    /** Returns true when the fix is good enough to end the request. */
    boolean onFixReceived(LocationFix fix);
}
