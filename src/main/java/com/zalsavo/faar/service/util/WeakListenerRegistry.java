/*
 * Tracks listeners through weak references, and every method holds the object's lock. Dead
 * references stay in the list until removeListener or cleanupDeadReferences runs. Iteration skips
 * them and returns a copy, so listeners may be added or removed while a caller loops.
 */
package com.zalsavo.faar.service.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds listeners through weak references, so a listener nobody else keeps is dropped.
 */
public class WeakListenerRegistry<T> implements Iterable<T> {

    private final List<WeakReference<T>> references = new ArrayList<WeakReference<T>>();

    public synchronized void addListener(T listener) {
        references.add(new WeakReference<T>(listener));
    }

    public synchronized void removeListener(T listener) {
        // Compares by identity, not equals, and removes every reference to the listener, so a
        // listener added twice is removed completely.
        removeWhere(listener);
    }

    /**
     * Drops the references whose listener has been garbage-collected.
     */
    protected synchronized void cleanupDeadReferences() {
        // A collected listener's reference returns null from get, so matching null picks out
        // exactly the dead references.
        removeWhere(null);
    }

    /**
     * Iterates over a snapshot of the listeners still alive.
     */
    @Override
    public synchronized Iterator<T> iterator() {
        List<T> listeners = new ArrayList<T>(references.size());
        for (WeakReference<T> reference : references) {
            T listener = reference.get();
            if (listener != null) {
                listeners.add(listener);
            }
        }
        return listeners.iterator();
    }

    private void removeWhere(T listener) {
        for (Iterator<WeakReference<T>> it = references.iterator(); it.hasNext(); ) {
            // The comparison is identity (==), so two equal but distinct listeners are kept apart.
            if (it.next().get() == listener) {
                it.remove();
            }
        }
    }
}
