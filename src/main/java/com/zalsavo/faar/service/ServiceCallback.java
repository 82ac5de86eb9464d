/*
 * Asynchronous result contract with a typed success and a coded failure.
 */
package com.zalsavo.faar.service;

/**
 * Receives the result of an asynchronous service call.
 */
public interface ServiceCallback<T> {

    void success(T result);

    void failure(int errorCode, String errorMessage);
}
