/*
 * Checked exception that carries the underlying write failure as its cause.
 */
package com.zalsavo.faar.json;

/**
 * An object could not be written as JSON.
 */
public class JsonWriteException extends Exception {

    public JsonWriteException(Throwable cause) {
        super(cause);
    }
}
