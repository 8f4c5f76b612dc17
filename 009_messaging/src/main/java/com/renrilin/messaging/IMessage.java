package com.renrilin.messaging;

/**
 * A message that travels through a session. It knows how to turn itself into bytes and back.
 */
public interface IMessage {

	/**
	 * The type id that both ends use to name this message type on the wire.
	 */
	public long getRemoteId();

	public Session getSession();

	public void setSession(Session session);

	public byte[] toBytes();

	public void fromBytes(byte[] bytes);

	/**
	 * An estimate of the message size in bytes, used to bound queued data.
	 */
	public int length();
}
