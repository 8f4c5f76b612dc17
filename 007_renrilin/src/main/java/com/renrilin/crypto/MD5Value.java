package com.renrilin.crypto;

import com.renrilin.utils.ByteArray;

import java.nio.ByteBuffer;

/**
 * A 16 byte MD5 digest.
 */
public class MD5Value extends ByteArray {
	private static final long serialVersionUID = 1L;

	public static final int LENGTH = 16;

	/** All zero digest, used where no checksum is known. */
	public static final MD5Value NULL = new MD5Value(new byte[LENGTH]);

	public MD5Value(byte[] array) {
		super(array);
	}

	/**
	 * Reads the next 16 bytes from the buffer.
	 */
	public static byte[] getMD5Bytes(ByteBuffer buf) {
		byte[] bytes = new byte[LENGTH];
		buf.get(bytes);
		return bytes;
	}
}
