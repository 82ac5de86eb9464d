/*
 * Runs each HTTP GET on its own new thread and hands the response body stream to the callback.
 * HttpURLConnection throws on an error status, so those responses and any other error reach the
 * callback as failure code 10001 with the exception's message.
 */
package com.zalsavo.faar.service.rest.privateapi;

import com.zalsavo.faar.service.ServiceCallback;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpGetWorker {
    private static final Logger logger = LoggerFactory.getLogger(HttpGetWorker.class);

    /**
     * Used only to give each worker thread a distinct name such as "HttpGet-3".
     */
    private static int requestCounter = 0;

    public void getResponseAsStream(final String url, final ServiceCallback<InputStream> callback) {

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection con;
                    URL endpoint = new URL(url);
                    con = (HttpURLConnection) endpoint.openConnection();

                    con.setDoInput(true);
                    con.connect();

                    InputStream in = con.getInputStream();
                    // The callback runs on the worker thread and gets the open stream, which it is
                    // left to read and close.
                    callback.success(in);

                } catch (Throwable e) {
                    logger.error(e.getMessage(), e);
                    callback.failure(10001, e.getMessage());
                }
            }
        }, "HttpGet-" + (++requestCounter));

        t.start();
    }

}
