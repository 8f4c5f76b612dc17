package com.renrilin.service;

import com.renrilin.core.CommandException;

import java.util.concurrent.Future;

/**
 * Runs client commands, on the caller's thread or queued.
 */
public interface IClientRuntimeService extends IPlatformService {

    <T> T run(ClientCmd<T> command) throws CommandException;

    <T> Future<T> runAsync(ClientCmd<T> command) throws CommandException;
}
