package com.renrilin.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests. Strings are digested as UTF-8 bytes; char arrays as two bytes per char, high byte
 * first, so the result does not depend on the platform charset.
 */
public class MD5 {

	private final MessageDigest digest;

	public MD5() {
		digest = newDigest();
	}

	public void update(byte[] data) {
		digest.update(data);
	}

	public void update(byte[] data, int offset, int length) {
		digest.update(data, offset, length);
	}

	public void update(String s) {
		digest.update(s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Returns the digest of everything given so far and starts over.
	 */
	public byte[] getValue() {
		return digest.digest();
	}

	public static byte[] generateChecksum(byte[] data) {
		return newDigest().digest(data);
	}

	/**
	 * Digests the remaining bytes without moving the buffer's position.
	 */
	public static byte[] generateChecksum(ByteBuffer data) {
		MessageDigest md = newDigest();
		md.update(data.duplicate());
		return md.digest();
	}

	public static byte[] generateChecksum(String s) {
		return generateChecksum(s.getBytes(StandardCharsets.UTF_8));
	}

	public static byte[] generateChecksum(char[] chars) {
		return generateChecksum(toBytes(chars));
	}

	private static byte[] toBytes(char[] chars) {
		byte[] bytes = new byte[chars.length * 2];
		for (int i = 0; i < chars.length; i++) {
			bytes[2 * i] = (byte) (chars[i] >> 8);
			bytes[2 * i + 1] = (byte) chars[i];
		}
		return bytes;
	}

	private static MessageDigest newDigest() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("MD5 not available", e);
		}
	}
}
