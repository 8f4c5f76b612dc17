/*
 * An IOException for data-file failures, with or without a cause; DataFileClosedException and
 * DataFileTooLargeException extend it.
 */
package com.renrilin.io;

import java.io.IOException;

/**
 * An I/O failure of a data file.
 */
public class DataFileIOException extends IOException {
    private static final long serialVersionUID = 3630470372286127014L;

    public DataFileIOException(String message) {
        super(message);
    }

    public DataFileIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
