package com.renrilin.keys;

import java.io.Serializable;

/**
 * The GUID of a computer, as a type of its own so that it is not mixed up with other ids.
 */
public final class ComputerGuid implements Serializable, Comparable<ComputerGuid> {
    private static final long serialVersionUID = 6133722183601451270L;

    private final long value;

    private ComputerGuid(long value) {
        this.value = value;
    }

    public static ComputerGuid of(long value) {
        return new ComputerGuid(value);
    }

    public long getValue() {
        return value;
    }

    @Override
    public int compareTo(ComputerGuid other) {
        return Long.compare(value, other.value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ComputerGuid && ((ComputerGuid) o).value == value;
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
