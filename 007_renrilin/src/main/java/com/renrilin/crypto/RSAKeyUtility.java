/*
 * Turns base64 text into RSA keys. decode trims and decodes the text, and then a KeyFactory parses
 * the bytes as an X.509 public key or a PKCS#8 private key.
 */
package com.renrilin.crypto;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * RSA keys to and from their base64 text (X.509 for public keys, PKCS#8 for private keys).
 */
public class RSAKeyUtility {

    public static PublicKey getPublicKey(String base64) throws GeneralSecurityException {
        byte[] bytes = decode(base64);
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(bytes));
    }

    public static PrivateKey getPrivateKey(String base64) throws GeneralSecurityException {
        byte[] bytes = decode(base64);
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(bytes));
    }

    private static byte[] decode(String base64) throws GeneralSecurityException {
        try {
            // The MIME decoder skips line breaks and other characters outside the base64 alphabet,
            // so keys wrapped over several lines decode; trim removes only leading and trailing
            // whitespace.
            return Base64.getMimeDecoder().decode(base64.trim());
        } catch (IllegalArgumentException e) {
            // Bad base64 is turned into a checked GeneralSecurityException, so callers handle it
            // the same way as key parsing errors.
            throw new GeneralSecurityException("Invalid base64 key, " + e, e);
        }
    }
}
