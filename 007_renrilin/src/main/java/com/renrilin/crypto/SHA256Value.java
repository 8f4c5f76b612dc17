/*
 * Holds a SHA-256 digest as a ByteArray; LENGTH gives the 32 byte digest size.
 */
package com.renrilin.crypto;

import com.renrilin.utils.ByteArray;

/**
 * A SHA-256 digest (32 bytes).
 */
public class SHA256Value extends ByteArray {
    private static final long serialVersionUID = -2969437260785880446L;

    public static final int LENGTH = 32;

    public SHA256Value(byte[] array) {
        super(array);
    }
}
