/*
 * Wraps a HashMap of Computer objects keyed by Long in a ConfigItem, so callers can use it
 * directly as a Map while the config framework tracks changes. Read calls go straight to the held
 * HashMap. put and putAll always set the overwritten flag. clear and remove set it only when they
 * actually change something.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.Computer;
import com.renrilin.config.ConfigItem;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class is a Map<Long,Computer> but is a ConfigItem as well. Modifying
 * calls mark the item as overwritten.
 */
public class ComputersConfigItem extends ConfigItem<HashMap<Long, Computer>> implements Map<Long, Computer> {

    private static final long serialVersionUID = 4181510098842775512L;

    public ComputersConfigItem() {
        super(new HashMap<Long, Computer>());
    }

    public void clear() {
        // Clearing a map that is already empty leaves the overwritten flag as it was.
        if (!isEmpty()) {
            super.setOverwritten(true);
        }
        super.getValue().clear();
    }

    public boolean containsKey(Object key) {
        return super.getValue().containsKey(key);
    }

    public boolean containsValue(Object value) {
        return super.getValue().containsValue(value);
    }

    public Set<Map.Entry<Long, Computer>> entrySet() {
        return super.getValue().entrySet();
    }

    public Computer get(Object key) {
        return super.getValue().get(key);
    }

    public boolean isEmpty() {
        return super.getValue().isEmpty();
    }

    public Set<Long> keySet() {
        return super.getValue().keySet();
    }

    public Computer put(Long key, Computer value) {
        // The flag is set even when the same key and value are stored again.
        super.setOverwritten(true);
        return super.getValue().put(key, value);
    }

    public void putAll(Map<? extends Long, ? extends Computer> t) {
        super.setOverwritten(true);
        super.getValue().putAll(t);
    }

    public Computer remove(Object key) {
        // HashMap.remove returns null both for a missing key and for a key mapped to null, so in
        // either case the flag is left unchanged.
        Computer c = super.getValue().remove(key);
        if (c != null) {
            super.setOverwritten(true);
        }
        return c;
    }

    public int size() {
        return super.getValue().size();
    }

    public Collection<Computer> values() {
        return super.getValue().values();
    }

}
