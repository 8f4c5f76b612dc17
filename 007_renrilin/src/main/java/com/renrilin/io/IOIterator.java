package com.renrilin.io;

import java.io.IOException;

/**
 * An iterator whose steps may read from disk.
 */
public interface IOIterator<T> {

    public boolean hasNext() throws IOException;

    public T next() throws IOException;
}
