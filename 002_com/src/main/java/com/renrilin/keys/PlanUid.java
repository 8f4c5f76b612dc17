package com.renrilin.keys;

import java.io.Serializable;

/**
 * The uid of a backup plan, as a type of its own so that it is not mixed up with other ids.
 */
public final class PlanUid implements Serializable, Comparable<PlanUid> {
    private static final long serialVersionUID = 4418263019455172270L;

    private final long value;

    private PlanUid(long value) {
        this.value = value;
    }

    public static PlanUid of(long value) {
        return new PlanUid(value);
    }

    public long getValue() {
        return value;
    }

    @Override
    public int compareTo(PlanUid other) {
        return Long.compare(value, other.value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PlanUid && ((PlanUid) o).value == value;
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
