/*
 * Listener list backed by a copy-on-write list, so iteration walks a snapshot taken at the moment
 * iterator was called.
 */
package com.ralrelix.android.util;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A listener list that may change while it is iterated.
 */
public class ListenerCollection<T> implements Iterable<T> {
	private final List<T> listeners = new CopyOnWriteArrayList<T>();

	public final void add(T listener) {
		// Duplicates are kept, so a listener added twice is notified twice.
		listeners.add(listener);
	}

	@Override
	public final Iterator<T> iterator() {
		return listeners.iterator();
	}
}
