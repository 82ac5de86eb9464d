/*
 * Static helpers that complete a ServiceCallback. rejectUnsupported always calls failure with code
 * NOT_SUPPORTED and a fixed message, and never calls success.
 */
package com.qualcomm.util.callback;

import com.zalsavo.faar.service.ServiceCallback;

/**
 * Helpers for completing callbacks.
 */
public final class Callbacks {
    public static final int NOT_SUPPORTED = 501;

    private Callbacks() {
    }

    /**
     * Fails the callback for an operation the current mode does not offer.
     */
    public static void rejectUnsupported(ServiceCallback<?> callback) {
        callback.failure(NOT_SUPPORTED, "Operation not supported");
    }
}
