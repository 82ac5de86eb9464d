/*
 * Requests report through it, with either the mapped result or an error code and message.
 */
package com.dorrizo.usercontext;

/**
 * Receives the result of a connector call: exactly one of the two methods is called.
 */
public interface Callback<T> {

    void success(T result);

    void failure(int errorCode, String errorMessage);
}
