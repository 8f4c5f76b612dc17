package com.renrilin.keys;

import java.io.Serializable;

/**
 * The id of a backup set, as a type of its own so that it is not mixed up with other ids.
 */
public final class BackupSetId implements Serializable, Comparable<BackupSetId> {
    private static final long serialVersionUID = -2730551649126097412L;

    private final long value;

    private BackupSetId(long value) {
        this.value = value;
    }

    public static BackupSetId of(long value) {
        return new BackupSetId(value);
    }

    public long getValue() {
        return value;
    }

    @Override
    public int compareTo(BackupSetId other) {
        return Long.compare(value, other.value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BackupSetId && ((BackupSetId) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}
