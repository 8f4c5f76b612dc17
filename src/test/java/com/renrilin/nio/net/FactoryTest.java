/*
 * Starts a server and a client Factory on loopback, both building TextConnection. The client
 * connects and writes "hello", which the server-side connection reads into shared static state.
 * The client then closes its connection, and both handlers must report the disconnect.
 */
package com.renrilin.nio.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renrilin.nio.DataBuffer;
import com.renrilin.nio.DataBufferList;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Two factories on loopback: bytes queued on one connection arrive at the other, and closing one
 * end tells the other end's handler.
 */
public class FactoryTest {
	/**
	 * Static, so the connection created by the server factory can report to the test. StringBuffer
	 * is synchronized, so appends from the factory thread are seen by the test thread.
	 */
	static final StringBuffer received = new StringBuffer();
	static final CountDownLatch gotHello = new CountDownLatch(1);

	/** Appends what it reads to received. */
	public static class TextConnection extends Connection {
		/**
		 * A 256-byte buffer per connection, cleared before each read, so each read starts at
		 * offset 0.
		 */
		private final ByteBuffer buf = ByteBuffer.allocate(256);

		public int read() throws IOException {
			buf.clear();
			int n = getContext().getChannel().read(buf);
			// A read of -1 means the peer closed, and it is reported as an IOException.
			if (n < 0) {
				throw new IOException("closed by peer");
			}
			received.append(new String(buf.array(), 0, n, StandardCharsets.UTF_8));
			// Matches the whole text received so far, so "hello" is caught even if it arrives in
			// pieces.
			if (received.toString().equals("hello")) {
				gotHello.countDown();
			}
			return n;
		}
	}

	static class Handler implements IConnectionHandler {
		final CountDownLatch ready = new CountDownLatch(1);
		final CountDownLatch disconnected = new CountDownLatch(1);
		volatile IConnection connection;

		public void connected(IConnection c) {
			connection = c;
		}

		public void ready(IConnection c) {
			ready.countDown();
		}

		public void disconnected(IConnection c) {
			disconnected.countDown();
		}
	}

	@Test
	public void bytesArriveAndCloseIsHeard() throws Exception {
		int port;
		// Finds a free port and releases it before the server listens on it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Factory server = new Factory("test-server");
		Factory client = new Factory("test-client");
		server.setConnectionType(TextConnection.class);
		client.setConnectionType(TextConnection.class);
		server.start();
		client.start();
		try {
			Handler serverSide = new Handler();
			Handler clientSide = new Handler();
			server.listen(serverSide, "127.0.0.1", port);
			IConnection c = client.connect(clientSide, new InetSocketAddress("127.0.0.1", port));
			assertTrue(clientSide.ready.await(5, TimeUnit.SECONDS));
			// The client side reports STATE_CONNECTED, and the accepted server side later reports
			// STATE_ACCEPTED.
			assertEquals(Factory.STATE_CONNECTED, c.getState());

			ByteBuffer hello = ByteBuffer.wrap("hello".getBytes(StandardCharsets.UTF_8));
			c.write(new DataBufferList(new DataBuffer[] { new DataBuffer(hello) }, false));
			assertTrue("bytes not received", gotHello.await(5, TimeUnit.SECONDS));
			assertEquals(Factory.STATE_ACCEPTED, serverSide.connection.getState());

			// Only the client's connection is closed, yet the server handler must also hear of it.
			client.close(c);
			assertTrue(clientSide.disconnected.await(5, TimeUnit.SECONDS));
			assertTrue("server did not hear the close", serverSide.disconnected.await(5, TimeUnit.SECONDS));
		} finally {
			// Both factories are stopped even when an assertion fails.
			client.stop();
			server.stop();
		}
	}
}
