package com.renrilin.io;

/**
 * Thrown when a write would grow a data file past its maximum size.
 */
public class DataFileTooLargeException extends DataFileIOException {
    private static final long serialVersionUID = 6795316001574312742L;

    public DataFileTooLargeException(String message) {
        super(message);
    }
}
