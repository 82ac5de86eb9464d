/*
 * put hands the url, no headers, the body and Void.class to the inherited doInBackground with the
 * callback. The restCall override performs it as a PUT through the wrapped RestCall. The body
 * parameter is untyped, so any object can be sent.
 */
package com.zalsavo.faar.service.rest.privateapi;

import com.zalsavo.faar.service.ServiceCallback;
import com.zalsavo.faar.service.rest.AsyncRestCaller;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * Puts a body (may be null); the response body is not read.
 */
public class RestPutWorker extends AsyncRestCaller<Void> {

    private final RestCall restCall;

    public RestPutWorker(final RestCall restCall) {
        this.restCall = restCall;
    }

    public void put(final String url, final Object body, final ServiceCallback<Void> callback) {
        doInBackground(url, null, body, Void.class, callback);
    }

    @Override
    protected Void restCall(final String url, final HttpHeaders headers, final Object body, final Class<Void> responseType) {
        return restCall.exchange(url, HttpMethod.PUT, headers, body, responseType);
    }
}
