/*
 * Unchecked exception that pairs a message with a server error code, read through the final
 * getter.
 */
package com.zalsavo.faar.service.exception;

/**
 * An error reported by the server, with its own error code.
 */
public class ServiceException extends RuntimeException {

    private final int errorCode;

    public ServiceException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public final int getErrorCode() {
        return errorCode;
    }
}
