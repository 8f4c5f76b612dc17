package com.renrilin.messaging.message;

/**
 * A response; the request id is set from the request it answers.
 */
public abstract class ResponseMessage extends Message implements IResponseMessage {
	private static final long serialVersionUID = 4398227350207745006L;

	private long requestId;

	/**
	 * The context the request was sent with, set on the receiving side.
	 */
	private transient Object context;

	public long getRequestId() {
		return requestId;
	}

	public void setRequestId(long requestId) {
		this.requestId = requestId;
	}

	public Object getContext() {
		return context;
	}

	public void setContext(Object context) {
		this.context = context;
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
