package com.renrilin.io;

import java.io.IOException;

/**
 * Thrown when the lock of a file cannot be taken.
 */
public class FileLockException extends IOException {
    private static final long serialVersionUID = -8850148036402376045L;

    public FileLockException(String message, Throwable cause) {
        super(message, cause);
    }
}
