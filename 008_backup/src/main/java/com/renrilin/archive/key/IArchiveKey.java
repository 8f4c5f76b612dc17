package com.renrilin.archive.key;

/**
 * The key a backup archive's data is encrypted with.
 */
public interface IArchiveKey {

    public ArchiveKeyVersion getVersion();

    /** A copy of the key bytes. */
    public byte[] getKey();

    /** The length of the key in bytes. */
    public int getLength();
}
