/*
 * Starts a UIServer subclass on a free loopback port and a UIClient named "TEST" that takes
 * ITestMessage. setUp waits for the client's connected callback. The tests send a request and
 * check the response. They also broadcast two message types and check that only the ITestMessage
 * one reaches the client.
 */
package com.renrilin.messaging.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageReceiverProxyTarget;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.message.RequestMessage;
import com.renrilin.messaging.message.ResponseMessage;
import com.renrilin.messaging.message.StringMessage;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A UIServer and a UIClient on loopback: a request and its response, and broadcasts filtered by the
 * message type the client took.
 */
public class UIServerClientTest {

	/** The type of message the test client takes. */
	public interface ITestMessage extends IMessage {
	}

	/**
	 * Each message class has its own fixed remote id, from 7201 to 7204.
	 */
	public static class StatusRequest extends RequestMessage implements ITestMessage {
		private static final long serialVersionUID = 1L;
		private String who;

		public StatusRequest() {
		}

		public StatusRequest(String who) {
			this.who = who;
		}

		@Override
		public long getRemoteId() {
			return 7201L;
		}
	}

	public static class StatusResponse extends ResponseMessage implements ITestMessage {
		private static final long serialVersionUID = 1L;
		private String status;

		public StatusResponse() {
		}

		public StatusResponse(String status) {
			this.status = status;
		}

		@Override
		public long getRemoteId() {
			return 7202L;
		}

		/**
		 * Always reports success, whatever status holds.
		 */
		public boolean isSuccess() {
			return true;
		}
	}

	public static class Note extends StringMessage implements ITestMessage {
		private static final long serialVersionUID = 1L;

		public Note() {
		}

		public Note(String text) {
			super(text);
		}

		@Override
		public long getRemoteId() {
			return 7203L;
		}
	}

	/** Not an ITestMessage: broadcasts of it skip the test client. */
	public static class OtherNote extends StringMessage {
		private static final long serialVersionUID = 1L;

		public OtherNote() {
		}

		public OtherNote(String text) {
			super(text);
		}

		@Override
		public long getRemoteId() {
			return 7204L;
		}
	}

	/**
	 * Passes null for the first two constructor arguments. The StatusRequest overload answers
	 * requests, and the Message overload takes everything else and does nothing.
	 */
	public static class Server extends UIServer implements IServerReceiver {
		Server(Location location) {
			super(null, null, location);
		}

		public void receiveMessage(Message message) {
		}

		public void receiveMessage(StatusRequest request) {
			// A request from "me" is answered with "ok me", sent back as the response to that
			// request.
			sendResponse(request, new StatusResponse("ok " + request.who));
		}
	}

	public static class Receiver implements IClientReceiver {
		/**
		 * setUp waits on this latch before any test runs, so no test starts before connected is
		 * reported.
		 */
		final CountDownLatch connected = new CountDownLatch(1);
		final BlockingQueue<Message> messages = new LinkedBlockingQueue<Message>();

		public void connected() {
			connected.countDown();
		}

		public void disconnected() {
		}

		public void receiveMessage(Message message) {
			messages.add(message);
		}
	}

	public static class ResponseTarget implements IMessageReceiverProxyTarget {
		final BlockingQueue<StatusResponse> responses = new LinkedBlockingQueue<StatusResponse>();

		public void receiveMessage(StatusResponse response) {
			responses.add(response);
		}
	}

	private Server server;
	private UIClient client;
	private Receiver receiver;

	@Before
	public void setUp() throws Exception {
		// Reserves a free port and closes the socket again before the server binds it.
		ServerSocket s = new ServerSocket(0);
		Location location = new Location("127.0.0.1", s.getLocalPort());
		s.close();
		server = new Server(location);
		server.start();
		receiver = new Receiver();
		// The name "TEST" is what server.isConnected is later asked about.
		client = new UIClient("TEST", receiver, location);
		// The client's message type is what broadcasts are filtered on.
		client.connect(ITestMessage.class);
		assertTrue("client not connected", receiver.connected.await(10, TimeUnit.SECONDS));
	}

	@After
	public void tearDown() {
		client.stop();
		server.stop();
	}

	@Test
	public void requestAndResponse() throws Exception {
		ResponseTarget target = new ResponseTarget();
		StatusRequest request = new StatusRequest("me");
		// sendRequest reports with a boolean whether the request was sent.
		assertTrue(client.sendRequest(request, target, null));
		StatusResponse response = target.responses.poll(10, TimeUnit.SECONDS);
		assertNotNull("no response", response);
		assertEquals("ok me", response.status);
		assertEquals(request.getRequestId(), response.getRequestId());
		assertTrue(server.isConnected("TEST"));
	}

	@Test
	public void broadcastReachesOnlyClientsOfItsType() throws Exception {
		// the client's UISession message is read before its request, so the type is known
		// once the response to a request has come back
		ResponseTarget target = new ResponseTarget();
		client.sendRequest(new StatusRequest("x"), target, null);
		assertNotNull(target.responses.poll(10, TimeUnit.SECONDS));

		// OtherNote goes out first, so if filtering failed, the first message polled would be an
		// OtherNote and the instanceof check would fail.
		server.sendBroadcast(new OtherNote("skip"));
		server.sendBroadcast(new Note("hi"));
		Message m = receiver.messages.poll(10, TimeUnit.SECONDS);
		assertTrue("got " + m, m instanceof Note);
		assertEquals("hi", ((Note) m).getValue());
		// A 200 ms wait with nothing arriving shows that the OtherNote was not just delayed.
		assertNull(receiver.messages.poll(200, TimeUnit.MILLISECONDS));
	}
}
