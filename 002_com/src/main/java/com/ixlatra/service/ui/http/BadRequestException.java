package com.ixlatra.service.ui.http;

/**
 * A request whose parameters or body are missing or malformed; answered with 400.
 */
public class BadRequestException extends RuntimeException {

    private static final long serialVersionUID = -2630117215651361870L;

    public BadRequestException(String message) {
        super(message);
    }

    public BadRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
