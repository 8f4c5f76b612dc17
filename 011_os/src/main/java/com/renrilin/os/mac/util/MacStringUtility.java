package com.renrilin.os.mac.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Converts Mac native string buffers.
 */
public final class MacStringUtility
{
	private MacStringUtility()
	{
	}

	/**
	 * @param bytes UniChars (UTF-16) in the machine's byte order
	 * @param length number of UniChars to take
	 */
	public static String getUnicodeString(byte[] bytes, int length)
	{
		ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder());
		int count = Math.min(length, bytes.length / 2);
		char[] chars = new char[count];
		for (int i = 0; i < count; i++)
		{
			chars[i] = buf.getChar();
		}
		return new String(chars);
	}
}
