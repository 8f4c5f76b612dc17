package com.renrilin.io;

/**
 * Thrown when a data file is used while it is closed.
 */
public class DataFileClosedException extends DataFileIOException {
    private static final long serialVersionUID = -2017318810375413581L;

    public DataFileClosedException(String message) {
        super(message);
    }
}
