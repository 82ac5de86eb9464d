/*
 * Issues GET requests. get hands the url, no headers, no body, the expected type and the callback
 * to the inherited doInBackground. The restCall override performs the exchange through the wrapped
 * RestCall, which maps the response into T.
 */
package com.zalsavo.faar.service.rest.privateapi;

import com.zalsavo.faar.service.ServiceCallback;
import com.zalsavo.faar.service.rest.AsyncRestCaller;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

public class RestGetWorker<T> extends AsyncRestCaller<T> {

    private final RestCall restCall;

    public RestGetWorker(final RestCall restCall) {
        this.restCall = restCall;
    }

    public void get(final String url, final Class<T> responseType, final ServiceCallback<T> callback) {
        doInBackground(url, null, null, responseType, callback);
    }

    @Override
    protected T restCall(final String url, final HttpHeaders headers, final Object body, final Class<T> responseType) {
        return restCall.exchange(url, HttpMethod.GET, headers, body, responseType);
    }
}
