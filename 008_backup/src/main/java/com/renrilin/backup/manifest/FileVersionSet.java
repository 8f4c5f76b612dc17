/*
 * Holds file versions in two forms and converts between them on demand. The flattened byte arrays
 * are decoded into the sorted set only when first needed, and they are encoded again only when
 * toBytes is called after a change. Any change drops the cached flattened form. Every public
 * method is synchronized, which guards rebuild.
 */
package com.renrilin.backup.manifest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

/**
 * A sorted set of file versions; sent in messages in its flattened form ({@link #toBytes()}: one byte array per
 * version), which is read back lazily.
 */
public class FileVersionSet implements Serializable {
    private static final long serialVersionUID = 1956127435424005183L;

    /**
     * Cached encoding, one byte[] per version, in set order; null when the set has changed since
     * it was last encoded.
     */
    private Object[] flattened;
    private TreeSet<FileVersion> fileVersions;

    public FileVersionSet() {
    }

    public FileVersionSet(Object[] flattened) {
        this.flattened = flattened;
    }

    public synchronized void add(FileVersion fileVersion) {
        rebuild().add(fileVersion);
        // Clearing the cache makes the next toBytes encode the new set again.
        flattened = null;
    }

    public synchronized void addAll(Collection<FileVersion> versions) {
        rebuild().addAll(versions);
        flattened = null;
    }

    public synchronized List<FileVersion> getFileVersions() {
        return new ArrayList<FileVersion>(rebuild());
    }

    public synchronized int size() {
        return rebuild().size();
    }

    public synchronized Object[] toBytes() {
        if (flattened == null) {
            TreeSet<FileVersion> set = rebuild();
            flattened = new Object[set.size()];
            int i = 0;
            for (FileVersion fv : set) {
                flattened[i++] = fv.toBytes();
            }
        }
        return flattened;
    }

    private TreeSet<FileVersion> rebuild() {
        if (fileVersions == null) {
            fileVersions = new TreeSet<FileVersion>();
            if (flattened != null) {
                // Entries that compare equal collapse into one, because TreeSet uses the compareTo
                // of FileVersion (path, then version time).
                for (Object o : flattened) {
                    fileVersions.add(new FileVersion((byte[]) o));
                }
            }
        }
        return fileVersions;
    }

    @Override
    public String toString() {
        // Calling size() here may decode the whole flattened form.
        return "FileVersionSet[size=" + size() + "]";
    }
}
