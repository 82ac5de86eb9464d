/*
 * Unchecked, with a fixed message; TimeTriggerFetcher maps it to a not-registered error.
 */
package com.zalsavo.faar.service.exception;

/**
 * Thrown when a call needs the registered user and none is cached.
 */
public class UserNotFoundException extends RuntimeException {

    public UserNotFoundException() {
        super("No user");
    }
}
