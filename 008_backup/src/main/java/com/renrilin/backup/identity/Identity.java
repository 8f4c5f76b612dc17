package com.renrilin.backup.identity;

/**
 * Something known by a guid and reachable at an address: a computer taking part in backups.
 */
public interface Identity {

    public long getGuid();

    /** The identity as text, used as a key in maps and files: the guid in decimal, e.g. "42". */
    public default String getKey() {
        return String.valueOf(getGuid());
    }

    /** The address with its port, e.g. "host:4242". */
    public String getFullAddress();
}
