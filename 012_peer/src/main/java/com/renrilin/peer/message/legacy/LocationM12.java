/*
 * Serializable host and port location implementing ILocation. It can be built from a "host:port"
 * string, another ILocation, a socket address or explicit fields. Ordering and equality compare
 * the "address:port" text after InetSocketAddress resolution, so a host name and its numeric
 * address can compare equal.
 */
package com.renrilin.peer.message.legacy;

import com.renrilin.messaging.ILocation;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;
import java.net.InetSocketAddress;

public class LocationM12 implements ILocation, Serializable, Comparable {
	private static final long	serialVersionUID	= -1;

	/**
	 * Set only by the three-argument constructor or setTimeout, and ignored by comparison and
	 * toString.
	 */
	private int					timeout;
	private String				address;
	private int					port;

	public LocationM12() {
	}

	public LocationM12(String hostPort) {
		// If LangUtils.hasValue rejects the input, address stays null and port 0.
		if (!LangUtils.hasValue(hostPort))
			return;

		String[] split = hostPort.split("[:]");

		if (split.length > 0) {
			if (LangUtils.hasValue(split[0]))
				address = split[0];

			if (split.length > 1 && LangUtils.hasValue(split[1]))
				port = Integer.parseInt(split[1]);

		}
	}

	public LocationM12(ILocation location) {
		this(location.getAddress(), location.getPort());
	}

	public LocationM12(InetSocketAddress address) {
		// Uses the numeric host address, which needs a resolved socket address.
		this(address.getAddress().getHostAddress(), address.getPort());
	}

	public LocationM12(String address, int port) {
		setAddress(address);
		setPort(port);
	}

	public LocationM12(String address, int port, int timeout) {
		setAddress(address);
		setPort(port);
		setTimeout(timeout);
	}

	public String getFullAddress() {
		return address + ":" + port;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public String toString() {
		return getFullAddress();
	}

	/**
	 * This overload takes an ILocation rather than Object, so it does not override Object.equals.
	 * Only calls whose argument has a static ILocation type reach it.
	 */
	public boolean equals(ILocation location) {
		return compareTo(location) == 0;
	}

	public int compareTo(Object o) {
		// A non-ILocation argument throws ClassCastException.
		ILocation l = (ILocation) o;

		// Building an InetSocketAddress from a host name tries to resolve it, so this may do a
		// name lookup. A null address or a port outside 0 to 65535 throws
		// IllegalArgumentException.
		InetSocketAddress s1 = new InetSocketAddress(this.address, this.port);
		InetSocketAddress s2 = new InetSocketAddress(l.getAddress(), l.getPort());

		String st1 = (s1.isUnresolved() ? s1.getHostName() : s1.getAddress().getHostAddress()) + ":" + s1.getPort();
		String st2 = (s2.isUnresolved() ? s2.getHostName() : s2.getAddress().getHostAddress()) + ":" + s2.getPort();

		return st1.compareTo(st2);
	}
}
