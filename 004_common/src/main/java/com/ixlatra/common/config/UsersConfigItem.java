/*
 * Presents a ConfigItem, whose value is a HashMap of Users keyed by Integer, as a java.util.Map by
 * forwarding every Map call to the map returned by getValue(). Calls that change the map mark the
 * item overwritten through setOverwritten(true), and reads leave that flag alone. Changes made
 * through the views returned by entrySet, keySet or values reach the map without setting the flag.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.User;
import com.renrilin.config.ConfigItem;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UsersConfigItem extends ConfigItem<HashMap<Integer, User>> implements java.util.Map<Integer, User> {

    private static final long serialVersionUID = -8064090883254898852L;

    /**
     * Constructs a HashMap config item.
     */

    public UsersConfigItem() {
        // Starts with an empty HashMap as the item's value.
        super(new HashMap<Integer, User>());
    }

    /**
     * @see java.util.Map#clear()
     */
    @Override
    public void clear() {
        // Clearing a map that is already empty does not mark the item overwritten.
        if (!this.isEmpty()) {
            super.setOverwritten(true);
        }
        super.getValue().clear();
    }

    /**
     * @see java.util.Map#containsKey(Object)
     */
    @Override
    public boolean containsKey(Object key) {
        return super.getValue().containsKey(key);
    }

    /**
     * @see java.util.Map#containsValue(Object)
     */
    @Override
    public boolean containsValue(Object value) {
        return super.getValue().containsValue(value);
    }

    /**
     * @see java.util.Map#entrySet()
     */
    @Override
    public Set<Entry<Integer, User>> entrySet() {
        return super.getValue().entrySet();
    }

    /**
     * @see java.util.Map#get(Object)
     */
    @Override
    public User get(Object key) {
        return super.getValue().get(key);
    }

    /**
     * @see java.util.Map#isEmpty()
     */
    @Override
    public boolean isEmpty() {
        return super.getValue().isEmpty();
    }

    /**
     * @see java.util.Map#keySet()
     */
    @Override
    public Set<Integer> keySet() {
        return super.getValue().keySet();
    }

    /**
     * @see java.util.Map#put(Object, Object)
     */
    @Override
    public User put(Integer key, User value) {
        // put marks the item overwritten even when the key already maps to the same User.
        super.setOverwritten(true);
        return super.getValue().put(key, value);
    }

    /**
     * @see java.util.Map#putAll(Map<? extends Integer, ? extends User>)
     */
    @Override
    public void putAll(Map<? extends Integer, ? extends User> t) {
        // Marks the item even when t is empty and nothing changes.
        super.setOverwritten(true);
        super.getValue().putAll(t);
    }

    /**
     * @see java.util.Map#remove(Object)
     */
    @Override
    public User remove(Object key) {
        // Only a removal that returns a User marks the item. An absent key returns null and leaves
        // the flag as it was, and so does a key mapped to a null value, even though HashMap does
        // remove that entry.
        User c = super.getValue().remove(key);
        if (c != null) {
            super.setOverwritten(true);
        }
        return c;
    }

    /**
     * @see java.util.Map#size()
     */
    @Override
    public int size() {
        return super.getValue().size();
    }

    /**
     * @see java.util.Map#values()
     */
    @Override
    public Collection<User> values() {
        return super.getValue().values();
    }
}
