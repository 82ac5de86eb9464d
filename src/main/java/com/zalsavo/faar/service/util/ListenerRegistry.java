/*
 * Keeps listeners in registration order with strong references. Duplicates are kept, and remove
 * drops the first equal one.
 */
package com.zalsavo.faar.service.util;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds listeners strongly. Iteration runs over a snapshot, so listeners may be added or removed
 * while it runs.
 */
public class ListenerRegistry<T> implements Iterable<T> {

    /**
     * Each add or remove copies the backing array, so an iterator keeps seeing the array as it was
     * when the iterator was created.
     */
    private final List<T> listeners = new CopyOnWriteArrayList<T>();

    public void add(T listener) {
        listeners.add(listener);
    }

    public void remove(T listener) {
        listeners.remove(listener);
    }

    @Override
    public Iterator<T> iterator() {
        return listeners.iterator();
    }
}
