package com.renrilin.messaging;

import com.renrilin.utils.LangUtils;

import java.io.Serializable;
import java.net.InetSocketAddress;

/**
 * Locations are represented as inet address & port information only.
 * 
 */
public class Location implements ILocation, Serializable, Comparable<ILocation> {
	private static final long serialVersionUID = -1L;

	private String address;
	private int port;
	private int timeout;

	public Location() {
	}

	public Location(String hostPort) {
		setAddress(hostPort);
	}

	public Location(ILocation location) {
		this(location.getAddress(), location.getPort());
	}

	public Location(InetSocketAddress address) {
		this(address.getAddress().getHostAddress(), address.getPort());
	}

	public Location(String address, int port) {
		setAddress(address);
		// The port is set after the address, so an explicit port overrides any port parsed from a
		// "host:port" string.
		setPort(port);
	}

	public Location(String address, int port, int timeout) {
		setAddress(address);
		setPort(port);
		setTimeout(timeout);
	}

	/**
	 * Returns a string in the form of "host:port"
	 * 
	 * @return
	 */
	public String getFullAddress() {
		// With no address this returns null, and so does toString.
		if (LangUtils.hasValue(address)) {
			return address + ":" + port;
		}
		return null;
	}

	// Getters/Setters

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		if (!LangUtils.hasValue(address)) {
			this.address = null;
			return;
		}
		if (address.indexOf(':') >= 0) {
			String[] split = address.split("[:]");
			if (split.length > 0) {
				if (LangUtils.hasValue(split[0]))
					this.address = split[0];
				if (split.length > 1) {
					if (LangUtils.hasValue(split[1]))
						this.port = Integer.parseInt(split[1]);
				}
			}
		} else {
			this.address = address;
		}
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

	public boolean equals(ILocation location) {
		return compareTo(location) == 0;
	}

	public int compareTo(ILocation l) {
		// Both sides are compared as resolved numeric "ip:port" strings, so a host name and its IP
		// address compare equal; a name that cannot be resolved is compared as given.
		// Building an InetSocketAddress from a name may do a name lookup.
		InetSocketAddress s1 = new InetSocketAddress(this.address, this.port);
		InetSocketAddress s2 = new InetSocketAddress(l.getAddress(), l.getPort());
		String st1 = (s1.getAddress() != null ? s1.getAddress().getHostAddress() : s1.getHostString()) + ":" + s1.getPort();
		String st2 = (s2.getAddress() != null ? s2.getAddress().getHostAddress() : s2.getHostString()) + ":" + s2.getPort();
		return st1.compareTo(st2);
	}

}
