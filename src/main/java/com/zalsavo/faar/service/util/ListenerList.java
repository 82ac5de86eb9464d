/*
 * Exposes ListenerRegistry's add under the name addListener; storage and snapshot iteration come
 * from the parent.
 */
package com.zalsavo.faar.service.util;

/**
 * A strong listener list registered through addListener.
 */
public class ListenerList<T> extends ListenerRegistry<T> {

    public void addListener(T listener) {
        add(listener);
    }
}
