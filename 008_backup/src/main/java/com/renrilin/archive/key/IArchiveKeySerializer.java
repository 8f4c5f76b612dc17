package com.renrilin.archive.key;

/**
 * Archive keys to and from text, for storing them.
 */
public interface IArchiveKeySerializer {

    public String serialize(IArchiveKey key);

    /**
     * @throws IllegalArgumentException if the text is not a key of this version
     */
    public IArchiveKey deserialize(String text);
}
