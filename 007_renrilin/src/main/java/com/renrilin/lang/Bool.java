package com.renrilin.lang;

public final class Bool {

	private Bool() {
	}

	/** 'T' or 'F', for compact log lines. */
	public static char toChar(boolean b) {
		return b ? 'T' : 'F';
	}
}
