package com.renrilin.runtime;

import com.renrilin.core.CommandException;

/**
 * The runtime could not take the command, e.g. its queue is full or it has been shut down.
 */
public class UnableToExecuteException extends CommandException {
    private static final long serialVersionUID = -6512399408151373127L;

    public UnableToExecuteException(String message, Throwable cause) {
        super(message, cause);
    }
}
