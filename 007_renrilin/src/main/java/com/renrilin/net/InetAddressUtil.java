package com.renrilin.net;

import java.net.Inet6Address;
import java.net.InetAddress;

public final class InetAddressUtil {

	private InetAddressUtil() {
	}

	/**
	 * True for addresses that only reach this site or link: private IPv4 ranges, loopback,
	 * link-local, and IPv6 unique local addresses (fc00::/7).
	 */
	public static boolean isSiteLocal(InetAddress address) {
		if (address.isSiteLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()) {
			return true;
		}
		return address instanceof Inet6Address && (address.getAddress()[0] & 0xfe) == 0xfc;
	}
}
