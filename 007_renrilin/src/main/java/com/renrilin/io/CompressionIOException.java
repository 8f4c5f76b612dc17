package com.renrilin.io;

import java.io.IOException;

/**
 * Thrown when data cannot be compressed or uncompressed.
 */
public class CompressionIOException extends IOException {
    private static final long serialVersionUID = 2406513651385021546L;

    public CompressionIOException(String message) {
        super(message);
    }

    public CompressionIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
