package com.renrilin.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A set of config components, such as one config per computer. Two members with the same key
 * (ConfigComparable comparing as 0) are the same member. Any change marks the set overwritten.
 */
public class ConfigSet<T extends IConfigComponent> implements Serializable {
	private static final long serialVersionUID = 1L;

	protected final List<T> set = new ArrayList<T>();
	private boolean overwritten;

	/**
	 * Adds the member unless one with the same key is there.
	 * 
	 * @return true when added
	 */
	public synchronized boolean add(T item) {
		if (find(item) != null) {
			return false;
		}
		set.add(item);
		overwritten = true;
		return true;
	}

	/**
	 * Removes the member with the same key.
	 * 
	 * @return true when one was removed
	 */
	public synchronized boolean remove(T item) {
		T existing = find(item);
		if (existing == null) {
			return false;
		}
		set.remove(existing);
		overwritten = true;
		return true;
	}

	/**
	 * Puts the member in place of the one with the same key (or adds it).
	 */
	public synchronized void replace(T item) {
		remove(item);
		set.add(item);
		overwritten = true;
	}

	public synchronized void clear() {
		if (!set.isEmpty()) {
			overwritten = true;
		}
		set.clear();
	}

	/**
	 * @return a copy of the members
	 */
	public synchronized List<IConfigComponent> list() {
		return new ArrayList<IConfigComponent>(set);
	}

	public synchronized boolean isOverwritten() {
		return overwritten;
	}

	public synchronized void setOverwritten(boolean overwritten) {
		this.overwritten = overwritten;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private T find(T item) {
		for (Iterator<T> it = set.iterator(); it.hasNext();) {
			T member = it.next();
			if (member == item) {
				return member;
			}
			if (member instanceof ConfigComparable && item instanceof ConfigComparable && ((ConfigComparable) member).isComparableValid()
					&& ((ConfigComparable) item).isComparableValid() && ((ConfigComparable) member).compareTo(item) == 0) {
				return member;
			}
		}
		return null;
	}

	@Override
	public synchronized String toString() {
		return set.toString();
	}
}
