/*
 * Keeps a list of listeners and passes each notification to every registered listener in
 * registration order. Adding and notifying lock the same list, so an add from another thread waits
 * until a notification pass finishes.
 */
package com.zalsavo.faar.service;

import java.util.ArrayList;
import java.util.List;

public class CallbackRegistry<T> implements ContentSource<T> {

    private final List<RunnerListener<T>> listeners = new ArrayList<RunnerListener<T>>();

    @Override
    public final void addListener(final RunnerListener<T> listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public final void notifyListeners(final T notification) {
        synchronized (listeners) {
            for (final RunnerListener<T> runnerListener : listeners) {
                runnerListener.onEvent(notification);
            }
        }
    }
}
