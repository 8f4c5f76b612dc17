package com.ixlatra.service.ui.http;

/**
 * A request without a valid auth token; answered with 401.
 */
public class UnauthorizedException extends RuntimeException {

    private static final long serialVersionUID = 4360930624744325787L;

    public UnauthorizedException(String message) {
        super(message);
    }
}
