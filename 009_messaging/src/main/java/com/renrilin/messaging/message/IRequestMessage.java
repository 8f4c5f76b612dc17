package com.renrilin.messaging.message;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageException;

/**
 * A message that expects one or more response messages carrying its request id.
 */
public interface IRequestMessage extends IMessage {

	public long getRequestId();

	/**
	 * Sends the response on this request's session, tagged with this request's id.
	 */
	public void reply(IResponseMessage response) throws MessageException;
}
