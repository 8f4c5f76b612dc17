package com.renrilin.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map keeping at most maxSize entries: adding one more drops the least recently inserted.
 */
public class LRICache<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 1L;

	private final int maxSize;

	public LRICache(int maxSize) {
		super(16, 0.75f, false);
		this.maxSize = maxSize;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > maxSize;
	}
}
