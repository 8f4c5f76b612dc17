package com.renrilin.archive.key;

/**
 * The factories of one archive key version.
 */
public interface IArchiveKeyAbstractFactory {

    public IArchiveKeyFactory createArchiveKeyFactory();

    public IArchiveKeySerializer createArchiveKeySerializer();
}
