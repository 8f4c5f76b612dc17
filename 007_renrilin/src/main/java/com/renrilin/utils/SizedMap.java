package com.renrilin.utils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Class which manages a map of objects bounded by a given size.
 * Key/Value pairs are kept in insertion order and the oldest entry is dropped
 * once the map reaches the store size.
 */
public class SizedMap<K,V> {
	
	private int size;
	private LinkedHashMap<K,V> items = new LinkedHashMap<>();
	
	public SizedMap(int size) {
		this.size = size;
	}
	
	public void put(K key, V value) {
		items.put(key, value);
		
		// Using >= caps the map at size - 1 entries after a put; with size 1 or less the entry
		// just added is dropped. Re-putting an existing key keeps its original age.
		if (items.size() >= size) {
			Iterator<Map.Entry<K,V>> i = items.entrySet().iterator();
			i.next();
			i.remove();
		}
	}
	
	public V get(K key) {
		return items.get(key);
	}
	
	public void remove(K key) {
		items.remove(key);
	}
	
	public boolean contains(K key) {
		return items.containsKey(key);
	}
	
	public void clear() {
		items.clear();
	}
}
