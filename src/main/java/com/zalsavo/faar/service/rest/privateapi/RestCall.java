package com.zalsavo.faar.service.rest.privateapi;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * One REST exchange with the backend. Errors are thrown, as RestErrorHandler maps them.
 */
public interface RestCall {

    <T> T exchange(String url, HttpMethod method, HttpHeaders headers, Object body, Class<T> responseType);
}
