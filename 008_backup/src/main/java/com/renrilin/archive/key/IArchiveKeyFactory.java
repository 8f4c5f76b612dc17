package com.renrilin.archive.key;

/**
 * Makes archive keys of one version.
 */
public interface IArchiveKeyFactory {

    /** A key of the raw key bytes alone, with nothing about where it came from. */
    public IArchiveKey createWithoutMetadata(byte[] key);
}
