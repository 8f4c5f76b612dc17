package com.renrilin.backup;

/**
 * Whether backup data is compressed. AUTOMATIC compresses only for destinations that are not near.
 */
public enum Compression {
	AUTOMATIC,
	ON,
	OFF
}
