/*
 * post hands the url, no headers, the Q body, the response type and the callback to the inherited
 * doInBackground. The restCall override sends the request as a POST through the wrapped RestCall.
 * Q only types post's argument; restCall itself accepts any Object.
 */
package com.zalsavo.faar.service.rest.privateapi;

import com.zalsavo.faar.service.ServiceCallback;
import com.zalsavo.faar.service.rest.AsyncRestCaller;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * Posts a Q as JSON and reads an R back.
 */
public class RestPostWorker<Q, R> extends AsyncRestCaller<R> {

    private final RestCall restCall;

    public RestPostWorker(final RestCall restCall) {
        this.restCall = restCall;
    }

    public void post(final String url, final Q body, final Class<R> responseType, final ServiceCallback<R> callback) {
        doInBackground(url, null, body, responseType, callback);
    }

    @Override
    protected R restCall(final String url, final HttpHeaders headers, final Object body, final Class<R> responseType) {
        return restCall.exchange(url, HttpMethod.POST, headers, body, responseType);
    }
}
