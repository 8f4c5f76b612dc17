package com.renrilin.service;

import com.renrilin.core.CommandException;

/**
 * A command that needs authorization was asked for while this computer is not authorized.
 */
public class NotAuthorizedException extends CommandException {
    private static final long serialVersionUID = -1842262309315716301L;

    public NotAuthorizedException(BaseClientCmd<?> command) {
        super("Not authorized to run " + command.getClass().getName());
    }
}
