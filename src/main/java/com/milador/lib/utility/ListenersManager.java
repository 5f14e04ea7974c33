/*
 * Each add or remove copies the whole list, so changes cost more than walks, and removing during a
 * walk does not disturb it.
 */
package com.milador.lib.utility;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A set of listeners that may be walked on another thread while others register: iterator()
 * returns a snapshot of the listeners registered at the time of the call.
 */
public class ListenersManager<T> implements Iterable<T> {

	private final CopyOnWriteArrayList<T> listeners = new CopyOnWriteArrayList<T>();

	public boolean addListener(T listener) {
		// null is refused and a listener already present is not added twice; the result tells
		// whether the listener was added.
		return listener != null && listeners.addIfAbsent(listener);
	}

	/**
	 * Removes by equals, and returns false if the listener was not registered.
	 */
	public boolean removeListener(T listener) {
		return listeners.remove(listener);
	}

	@Override
	public Iterator<T> iterator() {
		return listeners.iterator();
	}
}
