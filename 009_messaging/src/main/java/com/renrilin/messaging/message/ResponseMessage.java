package com.renrilin.messaging.message;

/**
 * A response; the request id is set from the request it answers.
 */
public abstract class ResponseMessage extends Message implements IResponseMessage {
	private static final long serialVersionUID = 4398227350207745006L;

	private long requestId;

	public long getRequestId() {
		return requestId;
	}

	public void setRequestId(long requestId) {
		this.requestId = requestId;
	}

	@Override
	protected void copyHeader(Message copy) {
		super.copyHeader(copy);
		this.requestId = ((ResponseMessage) copy).requestId;
	}

	@Override
	public String toString() {
		return super.toString() + "[requestId=" + requestId + "]";
	}
}
