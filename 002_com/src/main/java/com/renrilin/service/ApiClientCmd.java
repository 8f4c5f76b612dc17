package com.renrilin.service;

/**
 * A command from the HTTP API, run by {@link IApiClientRuntime}.
 */
public abstract class ApiClientCmd<T> extends BaseClientCmd<T> {
}
