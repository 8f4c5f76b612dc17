/*
 * Tests the Blowfish ciphers built from a generated 448 bit key: Blowfish448 encrypts into a
 * buffer at an offset and decrypts back within the sizes it reports, and a Blowfish128 built from
 * the same key bytes does not give back the plain text.
 */
package com.renrilin.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrilin.crypto.blowfishj.BlowfishCBCWithPadding;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class BlowfishTest {

    private final byte[] key = Blowfish448.generateKey(448);
    /**
     * The text length is not a multiple of eight bytes, so padding has to be added on encrypt and
     * removed on decrypt.
     */
    private final byte[] plain = "a block of backup data, not a multiple of eight".getBytes(StandardCharsets.UTF_8);

    @Test
    public void bufferEncryptionRoundTripsWithinTheDeclaredSizes() throws Exception {
        Blowfish448 cipher = new Blowfish448(key);
        assertTrue(cipher.is448());
        // Three spare bytes in front check that encrypt writes from the given offset and that
        // getEncryptOutputSize equals exactly what it writes.
        byte[] out = new byte[cipher.getEncryptOutputSize(plain.length) + 3];
        int n = cipher.encrypt(plain, 0, plain.length, out, 3);
        assertEquals(cipher.getEncryptOutputSize(plain.length), n);
        // getDecryptOutputSize may be larger than the plain length, so only the first m bytes that
        // decrypt reports are compared.
        byte[] back = new byte[cipher.getDecryptOutputSize(n)];
        int m = cipher.decrypt(out, 3, n, back, 0);
        assertArrayEquals(plain, Arrays.copyOf(back, m));
    }

    /** Data written with the 448 bit key does not come back through the 128 bit cipher of the same key. */
    @Test
    public void wrongCipherDoesNotGiveThePlainBytes() throws Exception {
        byte[] encrypted = new Blowfish448(key).encrypt(plain);
        Blowfish128 cipher128 = new Blowfish128(key);
        assertFalse(cipher128.is448());
        try {
            // Either bytes other than the plain text or a padding failure lets the test pass.
            assertFalse(Arrays.equals(plain, cipher128.decrypt(encrypted)));
        } catch (BlowfishCBCWithPadding.InvalidPaddingException e) {
            // the usual outcome: the padding does not check out
        }
    }
}
