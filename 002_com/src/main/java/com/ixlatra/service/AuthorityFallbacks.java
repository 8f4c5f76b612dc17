/*
 * Keeps an ordered list of distinct primary and secondary address pairs, with every access under
 * the instance lock. addFallback refuses a null primary address and any pair already present,
 * comparing both fields through Fallback.equals. getFallbacks hands out a copy, so callers can
 * neither change the list nor see later additions through it.
 */
package com.ixlatra.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The authority addresses this computer falls back to, in the order they were added, kept in the
 * service model across deauthorization.
 */
public class AuthorityFallbacks implements Serializable {
    private static final long serialVersionUID = -3404207794839957110L;

    /**
     * The list keeps insertion order and is serialized along with the object.
     */
    private final List<Fallback> fallbacks = new ArrayList<>();

    /**
     * Adds the address unless it is already known.
     *
     * @param secondaryAddress may be null
     * @return true when it was added
     */
    public synchronized boolean addFallback(String address, String secondaryAddress) {
        Fallback f = new Fallback(address, secondaryAddress);
        // The Fallback is built before the check so that contains can use its equals: ("a", null)
        // and ("a", "b") count as different entries.
        if (address == null || fallbacks.contains(f)) {
            return false;
        }
        // ArrayList.add always returns true here, so a pair that passed the check is reported as
        // added.
        return fallbacks.add(f);
    }

    public synchronized List<Fallback> getFallbacks() {
        return new ArrayList<>(fallbacks);
    }

    @Override
    public synchronized String toString() {
        return "AuthorityFallbacks" + fallbacks;
    }

    public static final class Fallback implements Serializable {
        private static final long serialVersionUID = 2954103616227035561L;

        private final String address;
        private final String secondaryAddress;

        public Fallback(String address, String secondaryAddress) {
            this.address = address;
            this.secondaryAddress = secondaryAddress;
        }

        public String getAddress() {
            return address;
        }

        public String getSecondaryAddress() {
            return secondaryAddress;
        }

        @Override
        public boolean equals(Object o) {
            // Equality covers both addresses and allows nulls, and hashCode uses the same two
            // fields.
            return o instanceof Fallback && Objects.equals(address, ((Fallback) o).address)
                    && Objects.equals(secondaryAddress, ((Fallback) o).secondaryAddress);
        }

        @Override
        public int hashCode() {
            return Objects.hash(address, secondaryAddress);
        }

        @Override
        public String toString() {
            // With no secondary address only the primary is shown, for example "host1"; otherwise
            // the two are joined, as in "host1|host2".
            return secondaryAddress == null ? address : address + "|" + secondaryAddress;
        }
    }
}
