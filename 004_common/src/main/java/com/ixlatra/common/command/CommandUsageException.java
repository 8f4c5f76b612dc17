package com.ixlatra.common.command;

/**
 * Thrown by a service command whose arguments match none of its options; the runner then shows
 * the command's usage.
 */
public class CommandUsageException extends RuntimeException {

    private static final long serialVersionUID = -4215306839571626703L;

    public CommandUsageException() {
        super("Invalid command arguments");
    }
}
