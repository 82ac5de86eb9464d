package com.zalsavo.faar.service.push;

import com.zalsavo.faar.service.UrlBuilder;
import com.zalsavo.faar.service.rest.privateapi.RestPostWorker;

/**
 * Posts push data to the user's server resources.
 */
public final class PushWorker {

    private final RestPostWorker postWorker;
    private final UrlBuilder urlBuilder;

    public PushWorker(RestPostWorker postWorker, UrlBuilder urlBuilder) {
        this.postWorker = postWorker;
        this.urlBuilder = urlBuilder;
    }
}
