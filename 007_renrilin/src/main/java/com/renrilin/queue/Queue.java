package com.renrilin.queue;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A first-in first-out queue whose priority items go ahead of the others (behind earlier priority
 * items). take waits for an item; after close it returns null.
 */
public class Queue<T> {
	private final LinkedList<T> items = new LinkedList<T>();
	private int numPriority;
	private boolean closed;

	public synchronized void add(T item, boolean priority) {
		if (priority) {
			items.add(numPriority++, item);
		} else {
			items.add(item);
		}
		notifyAll();
	}

	public synchronized boolean contains(T item) {
		return items.contains(item);
	}

	public synchronized boolean remove(T item) {
		int at = items.indexOf(item);
		if (at < 0) {
			return false;
		}
		items.remove(at);
		if (at < numPriority) {
			numPriority--;
		}
		return true;
	}

	public synchronized int size() {
		return items.size();
	}

	public synchronized List<T> getCopy() {
		return new ArrayList<T>(items);
	}

	/**
	 * The first num items (all when there are fewer).
	 */
	public synchronized List<T> getCopy(int num) {
		return new ArrayList<T>(items.subList(0, Math.min(num, items.size())));
	}

	/**
	 * Waits for the next item.
	 * 
	 * @return the item, or null once the queue is closed
	 */
	public synchronized T take() throws InterruptedException {
		while (!closed && items.isEmpty()) {
			wait();
		}
		if (closed) {
			return null;
		}
		if (numPriority > 0) {
			numPriority--;
		}
		return items.removeFirst();
	}

	/**
	 * Drops the items and wakes the takers, which get null from now on.
	 */
	public synchronized void close() {
		closed = true;
		items.clear();
		numPriority = 0;
		notifyAll();
	}
}
