/*
 * Starts two providers with security enabled and opens a server session on a free loopback port.
 * The server answers each EchoRequest with its text in upper case. The client session sends one
 * request when it becomes ready and routes the response to a ResponseTarget. The test waits for
 * the response and checks its text and request id.
 */
package com.renrilin.messaging.nio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageReceiverProxyTarget;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.RequestMessage;
import com.renrilin.messaging.message.ResponseMessage;
import com.renrilin.messaging.security.ISecureMessage;

import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Two message providers with security on exchange a request and its response over loopback.
 */
public class MessageProviderTest {

	/**
	 * Marked ISecureMessage and given a fixed remote id distinct from the response's.
	 * HttpProxyConnectionTest reuses this class as well.
	 */
	public static class EchoRequest extends RequestMessage implements ISecureMessage {
		private static final long serialVersionUID = 1L;
		private String text;

		public EchoRequest() {
		}

		public EchoRequest(String text) {
			this.text = text;
		}

		@Override
		public long getRemoteId() {
			return 7101L;
		}
	}

	public static class EchoResponse extends ResponseMessage implements ISecureMessage {
		private static final long serialVersionUID = 1L;
		private String text;

		public EchoResponse() {
		}

		public EchoResponse(String text) {
			this.text = text;
		}

		@Override
		public long getRemoteId() {
			return 7102L;
		}

		/**
		 * False only when text is null, as it is after the no-argument constructor.
		 */
		public boolean isSuccess() {
			return text != null;
		}
	}

	/** Gets the response to the one request sent with it as the receiver. */
	public static class ResponseTarget implements IMessageReceiverProxyTarget {
		/**
		 * Holds up to four responses, and add throws IllegalStateException if a fifth arrives
		 * while the queue is full.
		 */
		final BlockingQueue<EchoResponse> responses = new ArrayBlockingQueue<EchoResponse>(4);

		public void receiveMessage(EchoResponse response) {
			responses.add(response);
		}
	}

	private MessageProvider server;
	private MessageProvider client;

	/**
	 * Binds port 0, reads the port chosen and closes the socket, so the port is returned unbound.
	 */
	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	@After
	public void tearDown() {
		if (client != null) {
			client.stop();
		}
		if (server != null) {
			server.stop();
		}
	}

	private static MessageProvider provider(String name) {
		MessageProviderOptions options = new MessageProviderOptions();
		options.name = name;
		// Both providers are built this way, so security is on at each end of the exchange.
		options.securityEnabled = true;
		MessageProvider p = new MessageProvider(options);
		// Started before return, so callers can open sessions at once.
		p.start();
		return p;
	}

	@Test
	public void requestAndResponseOverSecureLoopback() throws Exception {
		server = provider("testServer");
		client = provider("testClient");
		Location location = new Location("127.0.0.1", freePort());

		server.openLocalSession(new Listener() {
			public void sessionCreated(Session session) {
				session.setMessageReceiver(new com.renrilin.messaging.IMessageReceiver() {
					public void receiveMessage(IMessage message) {
						EchoRequest request = (EchoRequest) message;
						try {
							// "hello" comes back as "HELLO". The private text field is reachable
							// here because the request class is nested in this test class.
							request.reply(new EchoResponse(request.text.toUpperCase()));
						} catch (MessageException e) {
							throw new IllegalStateException(e);
						}
					}
				}, EchoRequest.class);
			}
		}, location);

		final ResponseTarget target = new ResponseTarget();
		final EchoRequest request = new EchoRequest("hello");
		client.openRemoteSession(new Listener() {
			public void sessionCreated(Session session) {
				session.setMessageReceiver(new MessageReceiverProxy(), IMessage.class);
			}

			@Override
			public void sessionReady(Session session) {
				try {
					// The request is sent with "ctx" as its third argument.
					session.sendRequest(request, target, "ctx");
				} catch (MessageException e) {
					throw new IllegalStateException(e);
				}
			}
		}, location);

		EchoResponse response = target.responses.poll(10, TimeUnit.SECONDS);
		assertNotNull("no response", response);
		assertEquals("HELLO", response.text);
		// The response must carry the same request id as the request it answers.
		assertEquals(request.getRequestId(), response.getRequestId());
	}

	/**
	 * No-op ready and ended callbacks, so listeners override only sessionCreated, plus
	 * sessionReady when they send.
	 */
	abstract static class Listener implements ISessionListener {
		public void sessionReady(Session session) {
		}

		public void sessionEnded(Session session) {
		}
	}
}
