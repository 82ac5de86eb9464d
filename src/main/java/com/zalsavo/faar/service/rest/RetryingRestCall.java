package com.zalsavo.faar.service.rest;

import com.zalsavo.faar.plugin.NetworkException;
import com.zalsavo.faar.service.exception.ServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs attempt() up to three times, waiting longer after each failure.
 */
public abstract class RetryingRestCall<T> {
    private static final Logger log = LoggerFactory.getLogger(RetryingRestCall.class);

    private final long retryDelayMillis;

    public RetryingRestCall(final long retryDelayMillis) {
        this.retryDelayMillis = retryDelayMillis;
    }

    protected abstract T attempt();

    public final T executeWithRetry() {
        final int maxRetries = 3;
        T response = null;

        int tries = 0;
        // This is thrown if attempt() returns null before any exception has been caught.
        RuntimeException lastException = new NetworkException("Problem with network, please try again later");

        do {
            try {
                response = attempt();
                // A null result also ends the loop, and leads to the throw below.
                break;
            } catch (RuntimeException e) {
                if (e instanceof ServiceException) {
                    // A ServiceException is not retried but propagated as is.
                    throw e;
                }
                log.info("Received exception, retrying", e);
                lastException = e;
            }

            try {
                // The wait grows linearly: with 500 ms it is 500, 1000, then 1500 ms. The sleep
                // also runs after the third failure. An interrupt ends the retries and stays set on
                // the thread.
                Thread.sleep(retryDelayMillis * (++tries));
            } catch (InterruptedException e) {
                log.error(e.getMessage(), e);
                Thread.currentThread().interrupt();
                break;
            }

        } while (tries < maxRetries);

        if (response == null) {
            throw lastException;
        } else {
            return response;
        }
    }

}
