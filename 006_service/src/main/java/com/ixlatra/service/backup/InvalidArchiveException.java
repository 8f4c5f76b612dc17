package com.ixlatra.service.backup;

/**
 * A folder holds archive properties that don't belong to it, e.g. its name is not the archive's guid.
 */
public class InvalidArchiveException extends Exception {

    private static final long serialVersionUID = -2133570316282546263L;

    public InvalidArchiveException(String message) {
        super(message);
    }
}
