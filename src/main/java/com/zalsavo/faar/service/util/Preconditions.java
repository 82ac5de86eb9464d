/*
 * Static argument checks, in a class that cannot be instantiated. A null reference throws
 * NullPointerException with the argument's name in the message.
 */
package com.zalsavo.faar.service.util;

public final class Preconditions {

    private Preconditions() {
    }

    /**
     * Throws NullPointerException naming the argument when it is null.
     */
    public static void checkNotNull(Object reference, String name) {
        if (reference == null) {
            throw new NullPointerException(name + " must not be null");
        }
    }
}
