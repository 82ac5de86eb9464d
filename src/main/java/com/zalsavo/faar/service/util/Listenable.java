/*
 * A single registration method for listeners of type T; removing a listener is not part of it.
 */
package com.zalsavo.faar.service.util;

/**
 * Something listeners of type T can register with.
 */
public interface Listenable<T> {

    void addListener(T listener);
}
