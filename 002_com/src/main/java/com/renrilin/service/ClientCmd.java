package com.renrilin.service;

/**
 * A command from a client of the service (desktop, console), run by {@link IClientRuntimeService}.
 */
public abstract class ClientCmd<T> extends BaseClientCmd<T> {
}
