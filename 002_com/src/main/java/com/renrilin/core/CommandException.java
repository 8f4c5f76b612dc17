package com.renrilin.core;

/**
 * A client command could not be run or failed while it ran.
 */
public class CommandException extends RuntimeException {
    private static final long serialVersionUID = 2830567301744216519L;

    public CommandException(String message) {
        super(message);
    }

    public CommandException(Throwable cause) {
        super(cause);
    }

    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
