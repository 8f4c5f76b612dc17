/*
 * Wraps BlowfishCBCWithPadding with a key cut to a chosen bit length. The byte-array encrypt and
 * decrypt size their output buffers from the static size helpers, and decrypt trims its buffer to
 * the plain length the cipher reports.
 */
package com.renrilin.crypto;

import com.renrilin.crypto.blowfishj.BlowfishCBCWithPadding;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Blowfish cipher with a key of up to 448 bits.
 */
public class Blowfish448 {
    public static final int MAX_KEY_LEN_IN_BITS = 448;

    private final BlowfishCBCWithPadding cipher;
    private final int keyLenInBits;

    public Blowfish448(byte[] key) {
        this(key, MAX_KEY_LEN_IN_BITS);
    }

    /**
     * Uses at most keyLenInBits of the key (and never more than 448 bits).
     */
    public Blowfish448(byte[] key, int keyLenInBits) {
        // Key bytes are the smallest of the requested bits, 448 bits and the key length, in whole
        // bytes. For example, 128 bits with a 56 byte key gives 16 bytes, and 448 bits with a 10
        // byte key gives 10. Bits short of a full byte are dropped, so 130 bits gives 16 bytes.
        int bytes = Math.min(Math.min(keyLenInBits, MAX_KEY_LEN_IN_BITS) / 8, key.length);
        this.cipher = new BlowfishCBCWithPadding(Arrays.copyOf(key, bytes));
        // Records the bits actually used, not those requested; is448 and toString report this
        // value.
        this.keyLenInBits = bytes * 8;
    }

    public static byte[] generateKey(int keyLenInBits) {
        // keyLenInBits / 8 rounds down, so 100 bits yields a 12 byte key.
        byte[] key = new byte[keyLenInBits / 8];
        new SecureRandom().nextBytes(key);
        return key;
    }

    public boolean is448() {
        // True for any key longer than 16 bytes, not only a full 448 bit one.
        return keyLenInBits > 128;
    }

    public int getEncryptOutputSize(int inputLength) {
        return BlowfishCBCWithPadding.getEncryptOutputSize(inputLength);
    }

    public int getDecryptOutputSize(int inputLength) {
        return BlowfishCBCWithPadding.getDecryptOutputSize(inputLength);
    }

    public int encrypt(byte[] in, int inOff, int len, byte[] out, int outOff) throws CryptoException {
        return cipher.encrypt(in, inOff, len, out, outOff);
    }

    public int decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
            throws BlowfishCBCWithPadding.InvalidPaddingException, CryptoException {
        return cipher.decrypt(in, inOff, len, out, outOff);
    }

    public byte[] encrypt(byte[] plain) throws CryptoException {
        byte[] out = new byte[getEncryptOutputSize(plain.length)];
        encrypt(plain, 0, plain.length, out, 0);
        return out;
    }

    public byte[] decrypt(byte[] encrypted) throws CryptoException {
        // Plain output is never longer than the cipher text, so a buffer of that size suffices; it
        // is then cut to the n bytes actually written.
        byte[] out = new byte[getDecryptOutputSize(encrypted.length)];
        int n = decrypt(encrypted, 0, encrypted.length, out, 0);
        return Arrays.copyOf(out, n);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + keyLenInBits + " bits]";
    }
}
