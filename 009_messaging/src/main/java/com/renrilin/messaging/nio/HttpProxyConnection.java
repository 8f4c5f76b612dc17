package com.renrilin.messaging.nio;

import com.renrilin.messaging.proxy.ProxyConnectionHandler;
import com.renrilin.nio.net.IConnectionHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

/**
 * A message connection made through an HTTP proxy. Until the proxy answers the CONNECT request, the
 * bytes read are the proxy's reply header; after a 200 reply the connection is a plain message
 * connection to the real location, and the handler is told the proxy is ready.
 */
public class HttpProxyConnection extends MessageConnection {

	private static final int MAX_HEADER_BYTES = 8192;

	private final StringBuilder header = new StringBuilder();

	private final ByteBuffer one = ByteBuffer.allocate(1);

	private boolean tunnelOpen;

	@Override
	public int read() throws IOException {
		if (tunnelOpen) {
			return super.read();
		}
		ReadableByteChannel in = getContext().getChannel();
		if (in == null) {
			throw new IOException(getContext() + " read() Channel is NULL, closed");
		}
		// one byte at a time, so no message bytes after the header are taken
		int total = 0;
		while (!tunnelOpen) {
			one.clear();
			int rc = in.read(one);
			if (rc == -1) {
				throw new IOException("Proxy closed the connection, reply=" + header);
			}
			if (rc == 0) {
				break;
			}
			total += rc;
			header.append((char) (one.get(0) & 0xff));
			if (header.length() > MAX_HEADER_BYTES) {
				throw new IOException("Proxy reply header too long");
			}
			if (endsWith("\r\n\r\n") || endsWith("\n\n")) {
				openTunnel();
			}
		}
		return total;
	}

	private boolean endsWith(String end) {
		int len = header.length();
		return len >= end.length() && header.substring(len - end.length()).equals(end);
	}

	private void openTunnel() throws IOException {
		String reply = header.toString().trim();
		int eol = reply.indexOf('\n');
		String statusLine = (eol >= 0 ? reply.substring(0, eol) : reply).trim();
		String[] parts = statusLine.split(" ");
		if (parts.length < 2 || !parts[0].startsWith("HTTP/") || !parts[1].equals("200")) {
			throw new IOException("Proxy refused the tunnel: " + statusLine);
		}
		tunnelOpen = true;
		IConnectionHandler handler = getContext().getHandler();
		if (handler instanceof ProxyConnectionHandler) {
			((ProxyConnectionHandler) handler).proxyReady(this);
		}
	}

	public boolean isTunnelOpen() {
		return tunnelOpen;
	}
}
