package com.renrilin.utils;

/**
 * Thrown when an entry cannot be put into a cache.
 */
public class InvalidEntryException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidEntryException(String message) {
		super(message);
	}
}
