package com.renrilin.messaging.message;

import com.renrilin.messaging.IMessage;

/**
 * A reply to a request; its request id names the request it answers.
 */
public interface IResponseMessage extends IMessage {

	public long getRequestId();

	public void setRequestId(long requestId);

	public boolean isSuccess();
}
