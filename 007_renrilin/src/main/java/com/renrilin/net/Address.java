/*
 * Mutable host and port pair whose values can be overwritten by parsing "host:port" text.
 */
package com.renrilin.net;

import com.renrilin.utils.LangUtils;

/**
 * Simple IP address class
 */
public class Address {
	private String host;
	private int port;

	public Address(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * Splits at the first colon: "srv:8080" sets both, ":9000" keeps the host, "srv" sets only the
	 * host, and null or empty does nothing. A non-numeric port throws NumberFormatException before
	 * the host is touched.
	 */
	public void setHostPort(String hostPort) {
		if (!LangUtils.hasValue(hostPort)) {
			return;
		}

		int index = hostPort.indexOf(':');

		if (index >= 0) {
			String p = hostPort.substring(index + 1);

			if (LangUtils.hasValue(p)) {
				port = Integer.parseInt(p);
			}

			String h = hostPort.substring(0, index);
			if (LangUtils.hasValue(h)) {
				host = h;
			}
		} else {
			host = hostPort;
		}
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
