package com.renrilin.service;

import com.renrilin.core.CommandException;

/**
 * A unit of work that a client (the desktop, the console, the HTTP API) asks the service to do. The
 * client runtime injects its members before it runs {@link #exec()}.
 *
 * @param <T> the result
 */
public abstract class BaseClientCmd<T> {

    public abstract T exec() throws CommandException;

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
