package com.renrilin.messaging.ui;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.Message;

/**
 * Sent by a UIClient as soon as its session is ready: who the client is and which messages it
 * takes. The server keeps these in the session under the Property keys. It is a priority message, so that a
 * priority message the client sends next (a status query) can't reach the server before it.
 */
public class UISession extends Message implements IPriorityMessage {
	private static final long serialVersionUID = 4716590734472160331L;

	/**
	 * Keys of the values a UI session keeps.
	 */
	public interface Property {
		/** String: the client's application code. */
		public static final String APP_CODE = "ui.appCode";

		/** Class: the message type the client takes; broadcasts of other types skip it. */
		public static final String MESSAGE_TYPE_KEY = "ui.messageType";

		/** Long: the session id on the client side. */
		public static final String UICLIENT_SESSION_ID = "ui.clientSessionId";

		/** Boolean: the client said it is exiting. */
		public static final String DISCONNECT_NORMALLY = "ui.disconnectNormally";

		/** Boolean: the session takes the replies to its own requests, no broadcasts. */
		public static final String NO_BROADCAST = "ui.noBroadcast";
	}

	private String appCode;

	private Class<?> messageType;

	private long clientSessionId;

	public UISession() {
	}

	public UISession(String appCode, Class<?> messageType, long clientSessionId) {
		this.appCode = appCode;
		this.messageType = messageType;
		this.clientSessionId = clientSessionId;
	}

	public String getAppCode() {
		return appCode;
	}

	public Class<?> getMessageType() {
		return messageType;
	}

	public long getClientSessionId() {
		return clientSessionId;
	}

	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}

	@Override
	public String toString() {
		return "UISession[" + appCode + ", " + (messageType != null ? messageType.getName() : null) + ", "
				+ clientSessionId + "]";
	}
}
