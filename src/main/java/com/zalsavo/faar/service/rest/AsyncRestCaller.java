/*
 * Runs a subclass's blocking restCall on a new thread for each request and reports the result to a
 * ServiceCallback. The outcome is either success with the response or failure with a code and a
 * message. The code is the ServiceException's own error code, the HTTP status for client errors,
 * or 10001 for anything else. An exception thrown by the callback itself is only logged.
 */
package com.zalsavo.faar.service.rest;

import com.zalsavo.faar.service.ServiceCallback;
import com.zalsavo.faar.service.exception.ServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.web.client.HttpClientErrorException;

public abstract class AsyncRestCaller<T> {
    private static final Logger log = LoggerFactory.getLogger(AsyncRestCaller.class);

    protected abstract T restCall(String url, HttpHeaders headers, Object body, Class<T> responseType);

    /**
     * Static and shared by all subclasses; it only numbers thread names.
     */
    private static int threadCounter;

    protected void doInBackground(
            final String url,
            final HttpHeaders headers,
            final Object body,
            final Class<T> responseType,
            final ServiceCallback<T> callback) {

        try {

            final Runnable runner = new Runnable() {
                @Override
                public void run() {
                    try {
                        T response;
                        try {
                            response = restCall(url, headers, body, responseType);
                            // success runs inside the same try, so a ServiceException or other
                            // throwable raised by success leads to failure being called after
                            // success.
                            callback.success(response);
                        } catch (ServiceException e) {
                            log.error(e.getMessage(), e);
                            callback.failure(e.getErrorCode(), e.getMessage());
                        } catch (HttpClientErrorException e) {
                            log.error(e.getMessage(), e);
                            // For example, a 404 response is reported as failure(404, message).
                            callback.failure(e.getStatusCode().value(), e.getMessage());
                        } catch (Throwable e) { // NOPMD
                            log.error(e.getMessage(), e);
                            callback.failure(10001, e.getMessage());
                            return;
                        }

                    } catch (Throwable t) { // NOPMD
                        // the callback itself failed; only log it
                        log.error(t.getMessage(), t);
                    }
                }
            };
            final Thread thread = new Thread(runner, "BkgdRest-" + ++threadCounter);
            thread.start();


        } catch (Throwable t) { // NOPMD
            // Reached when building or starting the thread fails; failure is then reported on the
            // caller's thread.
            log.error(t.getMessage(), t);
            callback.failure(10001, t.getMessage());
        }
    }
}
