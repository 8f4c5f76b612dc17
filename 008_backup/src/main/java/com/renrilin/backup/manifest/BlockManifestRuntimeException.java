package com.renrilin.backup.manifest;

/**
 * A block manifest was used in a way that would break it (e.g. a block added out of order).
 */
public class BlockManifestRuntimeException extends RuntimeException {
    private static final long serialVersionUID = -3395005689016149271L;

    public BlockManifestRuntimeException(String message) {
        super(message);
    }

    public BlockManifestRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
