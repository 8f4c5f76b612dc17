/*
 * VersionSet keeps a file's versions in timestamp order and converts them to and from an array of
 * per-version byte arrays for sending in messages. The flattened constructor reads each element
 * with Version's byte constructor, and toBytes writes them back out oldest first.
 */
package com.renrilin.backup.manifest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

/**
 * The versions of one file, oldest first; sent in messages in its flattened form ({@link #toBytes()}: the version
 * bytes of each).
 */
public class VersionSet implements Serializable {
    private static final long serialVersionUID = -2611497744961843025L;

    /**
     * The set orders and deduplicates through Version.compareTo, so adding a version whose
     * timestamp is already present leaves the set unchanged. For example, adding two versions
     * stamped 1000 keeps only the first.
     */
    private final TreeSet<Version> versions = new TreeSet<Version>();

    public VersionSet() {
    }

    /**
     * Each element must be a byte array in the version byte form, or the cast fails.
     */
    public VersionSet(Object[] flattened) {
        for (Object o : flattened) {
            versions.add(new Version((byte[]) o));
        }
    }

    public synchronized void add(Version version) {
        versions.add(version);
    }

    public synchronized void addAll(Collection<Version> all) {
        versions.addAll(all);
    }

    public synchronized List<Version> getVersions() {
        return new ArrayList<Version>(versions);
    }

    public synchronized int size() {
        return versions.size();
    }

    public synchronized Object[] toBytes() {
        Object[] flattened = new Object[versions.size()];
        int i = 0;
        for (Version v : versions) {
            flattened[i++] = v.toVersionBytes();
        }
        return flattened;
    }

    @Override
    public String toString() {
        return "VersionSet" + versions;
    }
}
