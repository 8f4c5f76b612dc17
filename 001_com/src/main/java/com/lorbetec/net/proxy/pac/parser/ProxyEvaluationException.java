/*
 * Checked exception for a PAC script that could not be evaluated, with a message and an optional
 * cause.
 */
package com.lorbetec.net.proxy.pac.parser;

/**
 * A PAC script could not be evaluated.
 */
public class ProxyEvaluationException extends Exception {
	private static final long serialVersionUID = -3106209519627404128L;

	public ProxyEvaluationException(String message) {
		super(message);
	}

	public ProxyEvaluationException(String message, Throwable cause) {
		super(message, cause);
	}
}
