/*
 * Sends every request through one RestTemplate exchange after adding three headers, and returns
 * only the response body. Errors from the template are not caught here and reach the caller.
 */
package com.zalsavo.faar.service.rest;

import com.zalsavo.faar.service.rest.privateapi.RestCall;
import com.zalsavo.faar.service.rest.privateapi.UserAgentBuilder;

import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

/**
 * Runs a call on the shared RestTemplate, adding the User-Agent and the client time zone and
 * platform headers (as GzipFilePoster sends them).
 */
public class RestTemplateCall implements RestCall {
    private static final Logger log = LoggerFactory.getLogger(RestTemplateCall.class);

    private final RestTemplate restTemplate;
    private final UserAgentBuilder userAgentBuilder;

    public RestTemplateCall(final RestTemplate restTemplate, final UserAgentBuilder userAgentBuilder) {
        this.restTemplate = restTemplate;
        this.userAgentBuilder = userAgentBuilder;
    }

    @Override
    public <T> T exchange(final String url, final HttpMethod method, final HttpHeaders headers, final Object body,
                          final Class<T> responseType) {
        // A caller's headers object is reused and modified. set replaces any value the caller gave
        // under these three names.
        final HttpHeaders requestHeaders = headers != null ? headers : new HttpHeaders();
        requestHeaders.set("User-Agent", userAgentBuilder.build());
        // The default zone's ID, such as Europe/Paris, is read on every call, so a zone change
        // shows up on the next request.
        requestHeaders.set("X-Client-Timezone", TimeZone.getDefault().getID());
        requestHeaders.set("X-Client-Platform", "android");
        log.debug("{} - {}", method, url);
        // For a Void response type the returned body is null.
        return restTemplate.exchange(url, method, new HttpEntity<Object>(body, requestHeaders), responseType).getBody();
    }
}
