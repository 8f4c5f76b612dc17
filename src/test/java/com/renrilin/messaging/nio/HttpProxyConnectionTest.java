/*
 * Runs an echo server, a one-shot HTTP proxy on loopback, and a client provider whose session
 * passes through that proxy. The proxy thread reads the CONNECT header, records it in connectLine,
 * dials the named target and starts two pipe threads. The client is routed to the proxy either by
 * explicit classes or by a PAC script. Either way, the test waits for the "pong" response and
 * checks that the CONNECT line names the server's port.
 */
package com.renrilin.messaging.nio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.nio.MessageProviderTest.EchoRequest;
import com.renrilin.messaging.nio.MessageProviderTest.EchoResponse;
import com.renrilin.messaging.nio.MessageProviderTest.ResponseTarget;
import com.renrilin.messaging.proxy.ProxyConnectionHandler;
import com.renrilin.messaging.proxy.pac.ProxyAutoConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A message session made through an HTTP proxy: the CONNECT request goes to the proxy, and after
 * its 200 reply the session works as a direct one.
 */
public class HttpProxyConnectionTest {

	private MessageProvider server;
	private MessageProvider client;
	private ServerSocket proxy;
	/**
	 * Written by the proxy thread and read by the test thread, hence volatile.
	 */
	private volatile String connectLine;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The null checks let a test that failed early still tear down whatever it had started.
	 */
	@After
	public void tearDown() throws Exception {
		if (client != null) {
			client.stop();
		}
		if (server != null) {
			server.stop();
		}
		if (proxy != null) {
			proxy.close();
		}
	}

	/** Accepts one client, reads its CONNECT header, dials the target and pipes both ways. */
	private void startProxy() throws Exception {
		// Port 0 picks a free port, and the backlog of 1 is enough for the single client accepted.
		proxy = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			try {
				Socket in = proxy.accept();
				InputStream is = in.getInputStream();
				ByteArrayOutputStream header = new ByteArrayOutputStream();
				String h = "";
				while (!(h.contains("CONNECT") && (h.endsWith("\n\n") || h.endsWith("\r\n\r\n")))) {
					int b = is.read();
					// A stream that ends before a full header stops the proxy, and the test then
					// fails on its poll timeout.
					if (b < 0) {
						return;
					}
					header.write(b);
					h = header.toString("ISO-8859-1");
				}
				connectLine = h.trim();
				String[] target = connectLine.split(" ")[1].split(":");
				Socket out = new Socket(target[0], Integer.parseInt(target[1]));
				// The 200 reply goes out before piping starts, so the client sees the tunnel
				// established before any server bytes.
				in.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				// One thread per direction, so neither side's blocking read holds up the other.
				pipe(in.getInputStream(), out.getOutputStream());
				pipe(out.getInputStream(), in.getOutputStream());
			} catch (Exception e) {
				// the test fails on its own timeout
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private static void pipe(final InputStream from, final OutputStream to) {
		Thread t = new Thread(() -> {
			byte[] buf = new byte[8192];
			try {
				// Copies until read returns no bytes or throws, flushing each chunk so small
				// handshake messages are not held back.
				for (int n; (n = from.read(buf)) > 0;) {
					to.write(buf, 0, n);
					to.flush();
				}
			} catch (Exception e) {
				// connection closed
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** Starts the server provider, which answers each EchoRequest with "pong". */
	private Location startEchoServer() throws Exception {
		server = new MessageProvider();
		server.start();
		Location location = new Location("127.0.0.1", MessageProviderTest.freePort());
		server.openLocalSession(new MessageProviderTest.Listener() {
			public void sessionCreated(Session session) {
				session.setMessageReceiver(new com.renrilin.messaging.IMessageReceiver() {
					public void receiveMessage(IMessage message) {
						EchoRequest request = (EchoRequest) message;
						try {
							// Answers every request with "pong", whatever text it carried.
							request.reply(new EchoResponse("pong"));
						} catch (MessageException e) {
							throw new IllegalStateException(e);
						}
					}
				}, EchoRequest.class);
			}
		}, location);
		return location;
	}

	/** A client listener that sends "ping" once its session is ready. */
	private static MessageProviderTest.Listener pinger(final ResponseTarget target) {
		return new MessageProviderTest.Listener() {
			public void sessionCreated(Session session) {
				// Taking IMessage.class accepts every message type, and the response reaches the
				// target that was given to sendRequest.
				session.setMessageReceiver(new MessageReceiverProxy(), IMessage.class);
			}

			@Override
			public void sessionReady(Session session) {
				try {
					// Sends only once the session is ready, with the target as receiver and a null
					// third argument.
					session.sendRequest(new EchoRequest("ping"), target, null);
				} catch (MessageException e) {
					throw new IllegalStateException(e);
				}
			}
		};
	}

	private void assertAnsweredThroughProxy(ResponseTarget target, Location location) throws Exception {
		// poll returns null after ten seconds, which the next assertion reports as no response
		// through the proxy.
		EchoResponse response = target.responses.poll(10, TimeUnit.SECONDS);
		assertNotNull("no response through the proxy", response);
		assertTrue(connectLine, connectLine.startsWith("CONNECT 127.0.0.1:" + location.getPort()));
		assertEquals(EchoResponse.class, response.getClass());
	}

	@Test
	public void sessionThroughProxyTunnel() throws Exception {
		Location location = startEchoServer();
		startProxy();

		client = new MessageProvider();
		client.start();
		final ResponseTarget target = new ResponseTarget();
		MessageConnectionHandler handler = new MessageConnectionHandler(pinger(target), client);
		// ProxyConnectionHandler is given the server's location, while the socket itself dials the
		// proxy port with HttpProxyConnection as the connection type.
		client.getFactory().connect(new ProxyConnectionHandler(location, handler),
				new InetSocketAddress("127.0.0.1", proxy.getLocalPort()), null, HttpProxyConnection.class);

		assertAnsweredThroughProxy(target, location);
	}

	/** The provider opens a remote session through the proxy that its PAC script names. */
	@Test
	public void providerSessionThroughProxyPickedByPacScript() throws Exception {
		Location location = startEchoServer();
		startProxy();
		File pacFile = folder.newFile("proxy.pac");
		// For the server's port, say 5000, the URL pattern is "*:5000" and the script returns the
		// proxy followed by a DIRECT fallback. Any other URL returns DIRECT.
		Files.write(pacFile.toPath(), ("function FindProxyForURL(url, host) {\n"
				+ "  if (shExpMatch(url, \"*:" + location.getPort() + "\")) return \"PROXY 127.0.0.1:"
				+ proxy.getLocalPort() + "; DIRECT\";\n  return \"DIRECT\";\n}\n").getBytes(StandardCharsets.UTF_8));

		client = new MessageProvider();
		client.setProxyAutoConfig(new ProxyAutoConfig(pacFile));
		client.start();
		ResponseTarget target = new ResponseTarget();
		// No proxy is named here, so the route comes only from the PAC script set before start.
		client.openRemoteSession(pinger(target), location);

		assertAnsweredThroughProxy(target, location);
	}
}
