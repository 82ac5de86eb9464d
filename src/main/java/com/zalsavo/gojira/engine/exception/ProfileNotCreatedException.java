/*
 * Checked exception that ProfileBuilder.build throws when the context engine has no facts.
 */
package com.zalsavo.gojira.engine.exception;

/**
 * No profile could be built.
 */
public class ProfileNotCreatedException extends Exception {

    public ProfileNotCreatedException(String message) {
        super(message);
    }
}
