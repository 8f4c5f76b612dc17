package com.renrilin.service;

import com.renrilin.core.CommandException;

import java.util.concurrent.Future;

/**
 * Runs the commands of the HTTP API, on the caller's thread or queued.
 */
public interface IApiClientRuntime {

    <T> T run(ApiClientCmd<T> command) throws CommandException;

    <T> Future<T> runAsync(ApiClientCmd<T> command) throws CommandException;
}
