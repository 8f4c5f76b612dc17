package com.renrilin.messaging;

/**
 * Maps the remote ids of message types to their classes, per session.
 */
public interface IMessageFactory {

	public boolean hasType(long remoteId);

	public void addType(long remoteId, Class<?> type);

	/**
	 * A new, empty message of the type registered under the given wire id, or null if none is.
	 */
	public IMessage newInstance(short typeId);
}
