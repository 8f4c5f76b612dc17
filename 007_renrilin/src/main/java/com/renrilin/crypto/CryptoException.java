/*
 * Checked exception for cipher failures, built from a message, a cause, or both.
 * BlowfishCBCWithPadding wraps JDK security exceptions in it and subclasses it for bad padding.
 */
package com.renrilin.crypto;

/**
 * Thrown when encrypting or decrypting fails.
 */
public class CryptoException extends Exception {
	private static final long serialVersionUID = 1L;

	public CryptoException(String message) {
		super(message);
	}

	public CryptoException(String message, Throwable cause) {
		super(message, cause);
	}

	public CryptoException(Throwable cause) {
		super(cause);
	}
}
