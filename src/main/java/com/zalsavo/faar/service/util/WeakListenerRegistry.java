package com.zalsavo.faar.service.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds listeners through weak references, so a listener nobody else keeps is dropped. start()
 * runs when the first listener is added and stop() when the last one is gone.
 */
public class WeakListenerRegistry<T> implements Iterable<T> {

    private final List<WeakReference<T>> references = new ArrayList<WeakReference<T>>();

    public synchronized void addListener(T listener) {
        references.add(new WeakReference<T>(listener));
        if (references.size() == 1) {
            start();
        }
    }

    public synchronized void removeListener(T listener) {
        removeWhere(listener);
    }

    /**
     * Drops the references whose listener has been garbage-collected.
     */
    protected synchronized void cleanupDeadReferences() {
        removeWhere(null);
    }

    public synchronized int getListenerCount() {
        int count = 0;
        for (WeakReference<T> reference : references) {
            if (reference.get() != null) {
                count++;
            }
        }
        return count;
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

    protected void start() {
    }

    protected void stop() {
    }

    private void removeWhere(T listener) {
        boolean removed = false;
        for (Iterator<WeakReference<T>> it = references.iterator(); it.hasNext(); ) {
            if (it.next().get() == listener) {
                it.remove();
                removed = true;
            }
        }
        if (removed && references.isEmpty()) {
            stop();
        }
    }
}
