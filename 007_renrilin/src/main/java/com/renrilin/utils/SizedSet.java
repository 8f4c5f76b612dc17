package com.renrilin.utils;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * A set bounded by a given size: once it holds more, the oldest entries are dropped.
 */
public class SizedSet<T> {
	private final int size;
	private final LinkedHashSet<T> items = new LinkedHashSet<T>();

	public SizedSet(int size) {
		this.size = size;
	}

	public synchronized void add(T item) {
		items.add(item);
		Iterator<T> it = items.iterator();
		while (items.size() > size && it.hasNext()) {
			it.next();
			it.remove();
		}
	}

	public synchronized boolean contains(T item) {
		return items.contains(item);
	}

	public synchronized void clear() {
		items.clear();
	}
}
