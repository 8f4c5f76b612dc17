/*
 * Converts strings to and from bytes as UTF-8, never using the platform's default charset.
 */
package com.renrilin.utils;

import java.nio.charset.StandardCharsets;

public final class Utf8 {

	private Utf8() {
	}

	public static byte[] getBytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	public static String newString(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
