package com.ixlatra.common;

import com.renrilin.crypto.Blowfish448;
import com.renrilin.crypto.StringHasher;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.Serializer;
import com.renrilin.utils.Base64;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wrapper around a security key.
 * <p>
 * 
 * The {@link #getKey(String)} method decrypts the encrypted private portion of the key with a password.
 */
public class SecurityKey implements Serializable, Comparable<SecurityKey> {
    private static final Logger log = Logger.getLogger(SecurityKey.class
                                                        .getName());

    private static final long serialVersionUID = 2623984861690876264L;
    private static final int MIN_KEY_LEN_IN_BYTES = 16;
    private static final Base64 encoder = new Base64();
    public static final int KEY_LEN_IN_BITS = 448;
    public static final int KEY_LEN_IN_BYTES = KEY_LEN_IN_BITS / 8;
    public static final String KEY1_PASSWORD = "KEY1_PASSWORD_PLACEHOLDER";

    private final byte[] bytes;

    @Deprecated
    private final boolean privateKey;

    /**
     * Construct an immutable security key wrapper
     * 
     * @param keyBytes is the public bytes of the securityKey (i.e. encrypted w/ password)
     */
    public SecurityKey(byte[] keyBytes) {
        this.bytes = keyBytes;
        this.privateKey = false;
    }

    /**
     * @return the original bytes used to construct this instance.
     */
    public byte[] getBytes() {
        return bytes;
    }

    /**
     * Decrypts the private key and returns it in the clear. Validates that the
     * password given matches the one used to encrypt the security key
     * 
     * @return Null if the key cannot be decrypted.
     */
    public byte[] getKey(String password) {
        if (!LangUtils.hasValue(password))
            return null;
        // nothing to do at this point
        if ((this.bytes == null) || (this.bytes.length == 0))
            return null;

        // private key retrieval only from now on

        try {
            // the public key is the original bytes. decode it before we start.
            byte[] decodedBytes = encoder.decode(new String(this.bytes, "UTF-8"));
            // read as int[size] and byte[size]
            ByteBuffer buf = ByteBuffer.wrap(decodedBytes);
            int size = buf.getInt();

            // get the encrypted bytes
            byte[] encryptedKeyBytes = new byte[size];
            buf.get(encryptedKeyBytes, 0, size);

            // get the hashed password bytes remaining
            byte[] hashBytes = new byte[buf.remaining()];
            buf.get(hashBytes);

            // regenerate the hash from the password
            String correctHashSalt = new String(hashBytes, "UTF-8");
            byte[] salt = StringHasher.C42.getSalt(correctHashSalt);

            String hash = StringHasher.C42.hash(password, salt);
            if (!correctHashSalt.equals(hash)) {
                return null; // bail out, passwords do not match!!
            }

            // decrypt the key using the password
            Blowfish448 decrypter = new Blowfish448(password.getBytes("UTF-8"), SecurityKey.KEY_LEN_IN_BITS);
            byte[] keyBytes = decrypter.decrypt(encryptedKeyBytes);

            return keyBytes;
        } catch (Throwable e) {
            // something went wrong, i.e. this key contains a private key, but its invalid.
            throw new DebugRuntimeException("Unable to decrypt private security key, " + e.getMessage(), e);
        }
    }

    /**
     * @return the number of bytes in the key
     */
    public int size() {
        return this.bytes != null ? this.bytes.length : 0;
    }

    /**
     * Load a security key from a file.
     */
    @Deprecated
    public static SecurityKey load(String filename) {
        try {
            byte[] bytes = FileUtility.readBytes(filename);
            SecurityKey sk = (SecurityKey) Serializer.unserialize(bytes);
            return sk;
        } catch (FileNotFoundException e) {
            // nothing to log, just return null
        } catch (Throwable e) {
            log.log(Level.WARNING, "Unable to load SecurityKey, " + e, e);
        }
        return null;
    }

    /**
     * Re-encrypt this security key with a new password.
     * 
     * @param password is the new password for the key
     * @return a key encrypted with the new password, or null if this key cannot be decrypted
     */
    public SecurityKey buildEncryptedKey(String password) {
        byte[] keyBytes = this.getKey(SecurityKey.KEY1_PASSWORD);
        if (keyBytes != null) {
            SecurityKey key2 = SecurityKey.buildEncryptedKey(keyBytes, password);
            return key2;
        } else {
            return null;
        }

    }

    /**
     * Build an encrypted key from plaintext.
     */
    public static SecurityKey buildEncryptedKey(byte[] bytes, String password) {
        try {
            // create the password hash
            String hash = StringHasher.C42.hash(password);
            byte[] hashBytes = hash.getBytes("UTF-8");

            // encrypt it
            Blowfish448 encrypter = new Blowfish448(password.getBytes("UTF-8"), SecurityKey.KEY_LEN_IN_BITS);
            byte[] keyBytes = encrypter.encrypt(bytes);

            // store the key size, key bytes, and hash bytes
            ByteBuffer buf = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE + /* key size */keyBytes.length /* key */+ hashBytes.length /* hash */);
            buf.putInt(keyBytes.length);
            buf.put(keyBytes);
            buf.put(hashBytes);

            // this is the raw buffer
            keyBytes = buf.array();

            // base64 encode the raw buffer
            keyBytes = encoder.encodeWithoutNewlines(keyBytes).getBytes("UTF-8");

            // return the new encrypted key
            SecurityKey key2 = new SecurityKey(keyBytes);
            return key2;
        } catch (Throwable e) {
            // something went wrong, i.e. this key contains a private key, but its invalid.
            throw new DebugRuntimeException("Unable to generate private encryption security key, " + e.getMessage(), e);
        }
    }

    // ==========================================================================
    // Static Methods
    // ==========================================================================

    /**
     * Build a new security key
     * 
     * @return a SecurityKey wrapper for the key
     */
    public static SecurityKey generateKey() {
        return SecurityKey.generateKey(KEY1_PASSWORD);
    }

    /**
     * Build a new security key
     * 
     * @return a SecurityKey wrapper for the key
     */
    public static SecurityKey generateKey(String password) {
        // create the raw key
        byte[] bytes = Blowfish448.generateKey(SecurityKey.KEY_LEN_IN_BITS);

        // wrap the key and password into a new object
        SecurityKey key = SecurityKey.buildEncryptedKey(bytes, password);

        // return the key
        return key;
    }

    /**
     * Check whether the bytes of this key start with the bytes of the other key.
     */
    public boolean startsWith(SecurityKey o) {
        if (o == null) {
            return false;
        }
        int mysize = this.size();
        int minLen = Math.min(mysize, o.bytes.length);
        if (minLen < MIN_KEY_LEN_IN_BYTES) {
            log.warning("One of the keys is not the minimum length! this=" + this + ", other=" + o);
            return false;
        }
        boolean startsWith = ByteArray.startsWith(this.bytes, o.bytes);
        return startsWith;
    }

    public int compareTo(SecurityKey o) {
        if (o == null) {
            return -1;
        }
        int compare = ByteArray.compare(this.bytes, o.bytes);
        return compare;
    }

    public boolean equals(SecurityKey sk) {
        return compareTo(sk) == 0;
    }

    public boolean equals(Object obj) {
        if (obj instanceof SecurityKey) {
            return this.equals((SecurityKey) obj);
        } else {
            return super.equals(obj);
        }
    }

    public int hashCode() {
        return Arrays.hashCode(this.bytes);
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append("size=").append(size() * 8);
        if (this.size() > 0) {
            buffer.append(", hash=").append(new String(bytes).hashCode());
        }
        buffer.append(" ]");
        return buffer.toString();
    }
}
