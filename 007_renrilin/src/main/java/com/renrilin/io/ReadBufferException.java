package com.renrilin.io;

import java.io.IOException;

/**
 * Thrown when a source file's bytes cannot be read into the buffer; the read may work later.
 */
public class ReadBufferException extends IOException {
    private static final long serialVersionUID = -4200390139418519874L;

    public ReadBufferException(String message, Throwable cause) {
        super(message, cause);
    }
}
