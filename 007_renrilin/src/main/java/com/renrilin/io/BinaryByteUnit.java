package com.renrilin.io;

import java.math.BigInteger;

/**
 * Byte units in powers of 1024.
 */
public enum BinaryByteUnit {
	BYTE(0), KILOBYTE(1), MEGABYTE(2), GIGABYTE(3), TERABYTE(4);

	private final BigInteger bytes;

	private BinaryByteUnit(int power) {
		this.bytes = BigInteger.valueOf(1024).pow(power);
	}

	/**
	 * The number of bytes in amount of this unit.
	 */
	public BigInteger asBytes(long amount) {
		return bytes.multiply(BigInteger.valueOf(amount));
	}
}
