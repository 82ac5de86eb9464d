/*
 * Parses a URL string once and reports its host and port. A malformed string throws
 * IllegalArgumentException, which carries the original exception as its cause.
 */
package com.zalsavo.faar.service.util.privateapi;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Host and port of a URL. Without an explicit port the scheme's default port is given.
 */
public final class UrlParser {

    private final URL url;

    public UrlParser(String url) {
        try {
            this.url = new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Bad URL: " + url, e);
        }
    }

    public String getHost() {
        return url.getHost();
    }

    public int getPort() {
        // URL reports -1 when no port is written, so an https URL without a port gives 443.
        return url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
    }
}
