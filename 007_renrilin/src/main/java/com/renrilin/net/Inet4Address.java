package com.renrilin.net;

/**
 * IPv4 addresses as 4 bytes and as dotted text, without name lookups.
 */
public final class Inet4Address {

	private Inet4Address() {
	}

	/**
	 * "192.168.1.2" gives its 4 bytes.
	 * 
	 * @throws java.net.UnknownHostException for text that is not a dotted IPv4 address
	 */
	public static byte[] getAddress(String address) throws java.net.UnknownHostException {
		String[] parts = address.trim().split("\\.");
		if (parts.length != 4) {
			throw new java.net.UnknownHostException("Not an IPv4 address: " + address);
		}
		byte[] bytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			int v = parts[i].matches("\\d{1,3}") ? Integer.parseInt(parts[i]) : -1;
			if (v < 0 || v > 255) {
				throw new java.net.UnknownHostException("Not an IPv4 address: " + address);
			}
			bytes[i] = (byte) v;
		}
		return bytes;
	}

	public static String getAddressString(byte[] address) {
		return (address[0] & 0xff) + "." + (address[1] & 0xff) + "." + (address[2] & 0xff) + "." + (address[3] & 0xff);
	}
}
