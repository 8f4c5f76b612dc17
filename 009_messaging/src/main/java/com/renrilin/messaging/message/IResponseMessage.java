package com.renrilin.messaging.message;

import com.renrilin.messaging.IMessage;

/**
 * A reply to a request; its request id names the request it answers.
 */
public interface IResponseMessage extends IMessage {

	public long getRequestId();

	public void setRequestId(long requestId);

	public boolean isSuccess();

	/**
	 * The context its request was sent with (see Session.sendRequest), once it is received.
	 */
	public Object getContext();

	public void setContext(Object context);
}
