/*
 * Completes every time-trigger fetch at once by calling success with null, never failure. The
 * private constructor keeps the class from being instantiated.
 */
package com.qualcomm.service.content;

import com.zalsavo.faar.service.ServiceCallback;

/**
 * Time triggers of client-only mode. Triggers come only from the content server, so without one
 * there is nothing to fetch and the fetch is done at once.
 */
public final class TimeTriggerService {

    private TimeTriggerService() {
    }

    public static void fetchTimeTriggers(ServiceCallback<Void> callback) {
        callback.success(null);
    }
}
