package com.renrilin.crypto;

import com.renrilin.utils.Base64;
import com.renrilin.utils.LangUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * @deprecated use StringHasher
 *
 */
@Deprecated
public class PasswordHasher {
    private static final int ITERATION_NUMBER = 4242;
    private static final Base64 encoder = new Base64();
    
    public static boolean verifyMethodsExist(Logger log) {
        try {
            SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            log.log(Level.SEVERE, "Unable to validate passwords or create password hashes. Missing library, SecureRandom.getInstance(\"SHA1PRNG\").");
            return false;
        }
        try {
            MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            log.log(Level.SEVERE, "Unable to validate passwords or create password hashes. Missing library, MessageDigest.getInstance(\"SHA-1\").");
            return false;
        }
        try {
            new Base64();
        } catch (Throwable e) {
            log.log(Level.SEVERE, "Unable to validate passwords or create password hashes. Missing library, Base64.");
            return false;
        } 
        return true;
    }

    /**
     * Generates a password hash with a random, 8 byte salt using Java's pseudo-random byte generator (SHA1PRNG algorithm).
     * Passwords are stored as a combined String, i.e. hash + salt, i.e. <hash>:<salt>
     * 
     * Both the hash and the salt are Base64 encoded.  The hash is SHA-1 of the salt and password, passed through the hash 
     * function 4242 more times.
     * 
     * Original clear text passwords are encoded in UTF-8. 
     * 
     * @param password
     * @return String hashAndSalt
     */
    public static String createHash(String password) {
        if (LangUtils.hasValue(password)) {
            try {
                // Get a pseudo-random number generator.
                SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
                // Use an 8 byte salt.
                byte bSalt[] = new byte[8];
                random.nextBytes(bSalt);

                byte[] bHash = hash(password, bSalt);
                String hash = encoder.encodeWithoutNewlines(bHash);
                String salt = encoder.encodeWithoutNewlines(bSalt);

                return hash + ":" + salt;
            } catch (Throwable e) {
                throw new RuntimeException("Unable to create password hash, " + e.toString(), e);
            }
        } else {
            throw new RuntimeException("Unable to create password hash, actual password is null.");
        }
    }
    
    /**
     * Determines if a hash is valid, i.e. it must have the <hash>:<salt> pattern.
     * @param hashSalt
     * @return boolean hashSaltIsValid
     */
    public static boolean isValidHash(String hashSalt) {
        if (LangUtils.hasValue(hashSalt)) {
            // Expected format is <hash>:<salt>
            return hashSalt.matches(".*=:.*=");
        } else {
            return false;
        }
    }
    
    /**
     * Returns the salt from a hash + salt combo, i.e. <hash>:<salt>.  If nothing is found or there is not salt, returns null.
     * @param hashSalt
     * @return salt
     */
    // TODO: We need to handle this differently.  This is specific to how PasswordHasher handles salt.  Need to use some common code. 
    public static String getSalt(String hashSalt) {
        if (LangUtils.hasValue(hashSalt)) {
            // Get the salt, the hash is the first value if the string is properly formed.
            String hashSaltArray[] = hashSalt.split(":");
            if (hashSalt != null && hashSaltArray.length == 2 && LangUtils.hasValue(hashSaltArray[0]) && LangUtils.hasValue(hashSaltArray[1])) {
                return hashSaltArray[1];
            }
        }
        
        return null;
    }

    /**
     * Takes an actual password and a salt and computes the combined hash and salt from them.  If salt or password is null or empty
     * string, returns null.
     * @param clearPassword
     * @param storedSalt
     * @return String hashAndSalt is hashed password
     */
    public static String getHash(String clearPassword, String storedSalt) {
        try {
            if (LangUtils.hasValue(storedSalt) && LangUtils.hasValue(clearPassword)) {
                byte[] bSalt = encoder.decode(storedSalt);
                
                byte[] bHash = hash(clearPassword, bSalt);
                String hash = encoder.encodeWithoutNewlines(bHash);
                
                return hash + ":" + storedSalt;
            } 
        } catch (Throwable e) {
            throw new RuntimeException("Unable to get password hash, " + e.toString(), e);
        }
        return null;
    }
    
    /**
     * Hashes the password with the salt using SHA-1, then rehashes the result ITERATION_NUMBER times.
     * 
     * Care must be taken to be certain that the same salt and hashing algorithm are used for hashing.
     * 
     * @param password
     * @param salt
     * @return
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     */
    private static byte[] hash(String password, byte[] salt) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // Have to initialize the digest before we can update it and digest it.
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        digest.reset();
        digest.update(salt);

        // Process the digest.  Hash and salt must match.
        byte[] input = digest.digest(password.getBytes("UTF-8"));
        for (int i = 0; i < ITERATION_NUMBER; i++) {
            digest.reset();
            input = digest.digest(input);
        }
        return input;
    }
    
    public static boolean isValid(String clearPassword, String correctPasswordHash) {
        if (LangUtils.hasValue(clearPassword) && LangUtils.hasValue(correctPasswordHash)) {
            // Note: The salt has to be stored in the pw hash string.  If the format changes or something isn't there,
            // the hash doesn't match.
            String salt = getSalt(correctPasswordHash);
            // Compute the hash for the entered password and salt value.
            String checkHash = getHash(clearPassword, salt);
            // Match the new hash with the old hash.
            if (checkHash != null && checkHash.equals(correctPasswordHash)) {
                // Hashes match, the user authenticated successfully.
                return true;
            } 
        }
        return false;
    }
    
}
