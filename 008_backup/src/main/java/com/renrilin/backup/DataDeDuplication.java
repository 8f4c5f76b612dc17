package com.renrilin.backup;

/**
 * How hard the save looks for existing blocks. MINIMAL matches only on block boundaries, FULL always
 * rolls byte by byte, AUTOMATIC rolls except for new files going to a near destination.
 */
public enum DataDeDuplication {
	AUTOMATIC,
	MINIMAL,
	FULL
}
