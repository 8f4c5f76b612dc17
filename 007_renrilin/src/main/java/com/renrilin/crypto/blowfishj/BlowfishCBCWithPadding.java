/*
 * Runs the JDK's Blowfish in CBC mode without padding, and adds and checks PKCS#5 padding itself.
 * Each call builds a fresh Cipher from the key and the fixed IV, so an instance keeps no cipher
 * state between calls.
 */
package com.renrilin.crypto.blowfishj;

import com.renrilin.crypto.CryptoException;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish in CBC mode with PKCS#5 padding (JDK cipher underneath). The padding is checked here so that a wrong key
 * shows as {@link InvalidPaddingException}.
 */
public class BlowfishCBCWithPadding {
    public static final int BLOCK_SIZE = 8;

    /**
     * The same IV is used on every call, so the same key and plain bytes always give the same
     * cipher bytes.
     */
    private static final byte[] IV = new byte[BLOCK_SIZE];

    private final SecretKeySpec key;

    public BlowfishCBCWithPadding(byte[] key) {
        this.key = new SecretKeySpec(key, "Blowfish");
    }

    /** Padding always adds 1 to 8 bytes. */
    public static int getEncryptOutputSize(int inputLength) {
        // A whole extra block is added when the input already fills its blocks: 16 bytes gives 24,
        // and 13 bytes gives 16.
        return (inputLength / BLOCK_SIZE + 1) * BLOCK_SIZE;
    }

    public static int getDecryptOutputSize(int inputLength) {
        // The cipher text length is an upper bound; removing the padding makes the real result 1
        // to 8 bytes shorter.
        return inputLength;
    }

    private Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("Blowfish/CBC/NoPadding");
        c.init(mode, key, new IvParameterSpec(IV));
        return c;
    }

    public int encrypt(byte[] in, int inOff, int len, byte[] out, int outOff) throws CryptoException {
        int outLen = getEncryptOutputSize(len);
        byte[] padded = new byte[outLen];
        // out must have room for outLen bytes from outOff; the bytes of padded past len are filled
        // by the loop below.
        System.arraycopy(in, inOff, padded, 0, len);
        // Each padding byte holds the padding count, so 13 input bytes pad to 16 with three bytes
        // of value 3.
        byte pad = (byte) (outLen - len);
        for (int i = len; i < outLen; i++) {
            padded[i] = pad;
        }
        try {
            return cipher(Cipher.ENCRYPT_MODE).doFinal(padded, 0, outLen, out, outOff);
        } catch (GeneralSecurityException e) {
            throw new CryptoException("Blowfish encrypt failed, " + e, e);
        }
    }

    /**
     * @return the number of plain bytes written to out
     */
    public int decrypt(byte[] in, int inOff, int len, byte[] out, int outOff) throws InvalidPaddingException,
            CryptoException {
        // Empty or partial-block input cannot hold valid padding, so it is reported as bad padding
        // instead of being passed to the JDK cipher.
        if (len == 0 || len % BLOCK_SIZE != 0) {
            throw new InvalidPaddingException("Cipher text length is not a multiple of " + BLOCK_SIZE + ": " + len);
        }
        byte[] plain;
        try {
            plain = cipher(Cipher.DECRYPT_MODE).doFinal(in, inOff, len);
        } catch (GeneralSecurityException e) {
            throw new CryptoException("Blowfish decrypt failed, " + e, e);
        }
        // The last byte, read unsigned, gives the pad count; with a wrong key it is usually
        // outside 1 to 8, or the bytes before it disagree.
        int pad = plain[plain.length - 1] & 0xff;
        if (pad < 1 || pad > BLOCK_SIZE) {
            throw new InvalidPaddingException("Invalid padding length " + pad);
        }
        // Every pad byte must equal the count: a count of 3 needs the last three bytes all to be
        // 3.
        for (int i = plain.length - pad; i < plain.length; i++) {
            if ((plain[i] & 0xff) != pad) {
                throw new InvalidPaddingException("Invalid padding bytes");
            }
        }
        int n = plain.length - pad;
        System.arraycopy(plain, 0, out, outOff, n);
        return n;
    }

    /**
     * Thrown when decrypted bytes do not end in valid padding, e.g. when the key is wrong.
     */
    public static class InvalidPaddingException extends CryptoException {
        private static final long serialVersionUID = 4338640787428440219L;

        public InvalidPaddingException(String message) {
            super(message);
        }
    }
}
