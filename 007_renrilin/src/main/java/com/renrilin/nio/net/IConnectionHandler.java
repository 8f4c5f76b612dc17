package com.renrilin.nio.net;

/**
 * Told about a connection's life: connected (channel open), ready (reading may start) and
 * disconnected.
 */
public interface IConnectionHandler {

	public void connected(IConnection connection);

	public void ready(IConnection connection);

	public void disconnected(IConnection connection);
}
