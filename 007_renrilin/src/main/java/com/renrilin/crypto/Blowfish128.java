package com.renrilin.crypto;

/**
 * Blowfish cipher that uses the first 128 bits of the key.
 */
public class Blowfish128 extends Blowfish448 {

    public Blowfish128(byte[] key) {
        super(key, 128);
    }
}
