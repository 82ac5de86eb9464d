/*
 * Supplies one RestCall, shared by every caller of getRestCall, whose every exchange writes a
 * debug line and then throws.
 */
package com.zalsavo.faar.service;

import com.zalsavo.faar.service.rest.privateapi.RestCall;
import com.zalsavo.faar.service.rest.privateapi.RestTemplateWrapperFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * Client-only mode has no server: the RestCall never sends anything and throws, so the workers
 * report failure(10001) to their callbacks, as for an unreachable server.
 */
public class ClientOnlyRestTemplateWrapperFactory implements RestTemplateWrapperFactory {
    private static final Logger logger = LoggerFactory.getLogger(ClientOnlyRestTemplateWrapperFactory.class);

    /**
     * Created once per factory, so it holds no per-request state and every request meets the same
     * behaviour.
     */
    private final RestCall restCall = new RestCall() {
        @Override
        public <T> T exchange(final String url, final HttpMethod method, final HttpHeaders headers, final Object body,
                              final Class<T> responseType) {
            logger.debug("Client-only mode, not sending {} - {}", method, url);
            // Unchecked, so it leaves exchange without a throws clause; the debug line above is
            // the only record here of the attempted method and URL.
            throw new UnsupportedOperationException("No server in client-only mode");
        }
    };

    @Override
    public RestCall getRestCall() {
        return restCall;
    }
}
