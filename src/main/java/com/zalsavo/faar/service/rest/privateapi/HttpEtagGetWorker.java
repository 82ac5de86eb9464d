/*
 * Each call to getTargets starts a new thread that sends a conditional GET and reports the result
 * to the callback. A 200 response gives success with the open response stream, a 304 gives
 * success(null), and any other status or exception gives failure with NETWORK_ERROR. The eTag is
 * read and stored under the targetUrl exactly as passed in, while the request itself goes to the
 * space-encoded URL.
 */
package com.zalsavo.faar.service.rest.privateapi;

import com.zalsavo.faar.service.ServiceCallback;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class gets the file from url on a background thread and hands its stream to the callback.
 * It sends the cached eTag for the url in the If-None-Match header and caches the eTag of a new response.
 */
public class HttpEtagGetWorker {
    private static final Logger log = LoggerFactory
            .getLogger(HttpEtagGetWorker.class);
    /**
     * One code for every failure; it is the same value that AsyncRestCaller uses for unexpected
     * errors.
     */
    public final static int NETWORK_ERROR = 10001;

    private static int threadCounter;
    private final EtagCache etagCache;

    public HttpEtagGetWorker(final EtagCache etagCache) {
        this.etagCache = etagCache;
    }

    public void getTargets(final String targetUrl, final ServiceCallback<InputStream> callback) {


        final Runnable runner = new Runnable() {
            @Override
            public void run() {
                URL url = null;
                try {
                    // Only spaces are encoded, so "a b.xml" becomes "a%20b.xml"; other characters
                    // pass through unchanged.
                    final String fixUrl = targetUrl.replaceAll(" ", "%20");
                    url = new URL(fixUrl);
                    final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setDoInput(true);

                    // set etag cache to avoid downloading the same data
                    final String eTag = etagCache.geteTag(targetUrl);
                    // The lookup key is the unencoded targetUrl, the same key that put uses below.
                    urlConnection.setRequestProperty("If-None-Match", eTag);

                    urlConnection.connect();
                    // getResponseCode performs the request and blocks until the status line has
                    // arrived.
                    final int statusCode = urlConnection.getResponseCode();
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        final List<String> eTagHeaders = urlConnection.getHeaderFields().get("ETag");
                        final InputStream inputStream = urlConnection.getInputStream();

                        // The first ETag value is cached only when the header exists; without one,
                        // the old cached value stays in place.
                        if (eTagHeaders != null && !eTagHeaders.isEmpty() && inputStream != null) {
                            final String eTagValue = eTagHeaders.get(0);
                            etagCache.put(targetUrl, eTagValue);
                        }
                        // The stream is handed over still open, and the connection is not
                        // disconnected here, so the callback must read and close the stream.
                        callback.success(inputStream);
                    } else {
                        if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                            // null tells the callback that the server's copy has not changed since
                            // the cached eTag.
                            callback.success(null);
                        } else {
                            callback.failure(NETWORK_ERROR, "Fail to get file from url:" + url);
                            return;
                        }
                    }
                } catch (Throwable e) { // NOPMD
                    log.error(e.getMessage(), e);
                    if (e.getMessage() != null) {
                        callback.failure(NETWORK_ERROR, e.getMessage());
                    } else {
                        // Used when the throwable carries no message, so the failure text still
                        // names the URL.
                        callback.failure(NETWORK_ERROR, "Fail to get file from url:" + targetUrl);
                    }
                }
            }
        };

        // Static counter shared by all instances; it only names the threads.
        final Thread thread = new Thread(runner, "HttpGet-" + ++threadCounter);
        thread.start();
    }
}
