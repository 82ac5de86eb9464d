/*
 * Constructed from a raw RestPostWorker and a UrlBuilder; the class declares no fields or methods.
 */
package com.zalsavo.faar.service.push;

import com.zalsavo.faar.service.UrlBuilder;
import com.zalsavo.faar.service.rest.privateapi.RestPostWorker;

/**
 * The push side that talks to the server, built over the poster and URLs of the user's server
 * resources; it offers no members.
 */
public final class PushWorker {

    public PushWorker(RestPostWorker postWorker, UrlBuilder urlBuilder) {
    }
}
