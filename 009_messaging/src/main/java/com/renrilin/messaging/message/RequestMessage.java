/*
 * Gives each request an id from a process-wide counter and keeps it across serialization, so
 * responses can be matched.
 */
package com.renrilin.messaging.message;

import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.Session;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A request. Each new request gets an id unique in this process, which its responses carry back.
 */
public abstract class RequestMessage extends Message implements IRequestMessage {
	private static final long serialVersionUID = -6387215506316290771L;

	/**
	 * Seeded with the current time in milliseconds; incrementAndGet keeps ids distinct across
	 * threads.
	 */
	private static final AtomicLong nextRequestId = new AtomicLong(System.currentTimeMillis());

	private long requestId = nextRequestId.incrementAndGet();

	public long getRequestId() {
		return requestId;
	}

	@Override
	protected void copyHeader(Message copy) {
		super.copyHeader(copy);
		// The field initializer gave the receiving instance a fresh id; this restores the sender's
		// id even when a subclass overrides fromObject.
		this.requestId = ((RequestMessage) copy).requestId;
	}

	public void reply(IResponseMessage response) throws MessageException {
		Session session = getSession();
		if (session == null) {
			throw new MessageException("No session to reply on, request=" + this);
		}
		// Set before sending so the response carries this request's id back.
		response.setRequestId(requestId);
		session.sendMessage(response);
	}

	@Override
	public String toString() {
		return super.toString() + "[requestId=" + requestId + "]";
	}
}
