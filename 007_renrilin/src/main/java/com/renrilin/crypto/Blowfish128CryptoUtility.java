/*
 * Round-trips an object through Java serialization and Blowfish128: encryptObject serializes to
 * bytes and then encrypts them, and decryptObject decrypts and then deserializes, so both sides
 * must use the same key bytes.
 */
package com.renrilin.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Serializes an object and encrypts its bytes with a 128 bit Blowfish key, and back.
 */
public class Blowfish128CryptoUtility {

    public static byte[] encryptObject(byte[] key, Object object) throws IOException, CryptoException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bout);
        out.writeObject(object);
        // Closing flushes the object stream's buffered bytes into bout; reading bout before this
        // could yield a truncated stream.
        out.close();
        return new Blowfish128(key).encrypt(bout.toByteArray());
    }

    public static Object decryptObject(byte[] key, byte[] bytes) throws IOException, CryptoException,
            ClassNotFoundException {
        // A wrong key usually fails here with InvalidPaddingException, before any deserializing
        // starts.
        byte[] plain = new Blowfish128(key).decrypt(bytes);
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(plain));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
