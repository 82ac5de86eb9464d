package com.zalsavo.faar.service.push;

import com.zalsavo.faar.service.UrlBuilder;
import com.zalsavo.faar.service.rest.privateapi.RestPostWorker;

/**
 * Built over the poster and URLs of the user's server resources; nothing is posted through it yet.
 */
public final class PushWorker {

    public PushWorker(RestPostWorker postWorker, UrlBuilder urlBuilder) {
    }
}
