/*
 * delete passes the url, with no headers or body, to the inherited doInBackground along with the
 * callback. The restCall override then issues it as a DELETE through the wrapped RestCall. With
 * Void.class as the response type, no body is mapped.
 */
package com.zalsavo.faar.service.rest.privateapi;

import com.zalsavo.faar.service.ServiceCallback;
import com.zalsavo.faar.service.rest.AsyncRestCaller;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * Deletes the resource at the url; the response body is not read.
 */
public class RestDeleteWorker extends AsyncRestCaller<Void> {

    private final RestCall restCall;

    public RestDeleteWorker(final RestCall restCall) {
        this.restCall = restCall;
    }

    public void delete(final String url, final ServiceCallback<Void> callback) {
        doInBackground(url, null, null, Void.class, callback);
    }

    @Override
    protected Void restCall(final String url, final HttpHeaders headers, final Object body, final Class<Void> responseType) {
        return restCall.exchange(url, HttpMethod.DELETE, headers, body, responseType);
    }
}
