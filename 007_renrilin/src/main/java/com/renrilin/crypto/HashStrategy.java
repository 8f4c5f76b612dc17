package com.renrilin.crypto;

import com.renrilin.utils.Base64;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HashStrategy encapsulates strategies for hashing a password, plus salt, with a given algorithm.  HashStrategies
 * dictate how to assemble the password bytes plus salt bytes and hash them into bytes plus salt bytes to produce a 
 * combined hash bytes + salt bytes byte[].  HashStrategies also provide a post-processing step to convert the byte[]
 * to some well known format (e.g., hex string or base64 string) for storage as a String.  HashStrategies encapsulate all knowledge
 * of hashing algorithm in one place so it's easier to add/remove/verify hashing algorithms. 
 */
public abstract class HashStrategy implements Serializable {
    protected static final Logger log = Logger.getLogger(HashStrategy.class.getName());

    protected static final long serialVersionUID = -2584867846163326282L;

    public static final HashStrategy C42 = new C42HashStrategy();
    public static final HashStrategy STANDARD_MD5 = new StandardHashStrategy("MD5");
    public static final HashStrategy STANDARD_SHA = new StandardHashStrategy("SHA-1");

    protected static final Base64 encoder = new Base64();
    protected final String algorithm;
    
    /**
     * Defines a hashing algorithm and other hashing strategies.
     * 
     * @param algorithm has algorithm to use, i.e. MD5 or SHA-1
     */
    public HashStrategy(String algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * Updates the MessageDigest with the password and salt in the correct order and format.
     * @param digest
     * @param password
     * @param salt
     */
    abstract void update(MessageDigest digest, byte[] password, byte[] salt);

    /**
     * Finalizes the hash + salt bytes to a String based on the algorithm.  Called after hashing is complete.
     * @param hash
     * @param salt
     * @return
     */
    abstract String finalize(byte[] hash, byte[] salt);

    /**
     * Extracts the algorithm to be used from the hashSalt string provided.  This allows the algorithm to be 
     * detected at runtime so a hash/salt can be verified if the algorithm was changed at some point.  
     * 
     * If it is determined that the algorithm cannot be found, then this method can return null.
     * @param hashSalt
     * @return
     */
    abstract String extractAlgorithm(String hashSalt);

    /**
     * Returns true if the hashSalt matches the hashing algorithm. No knowledge of the salt format should be necessary.
     * @param hashSalt
     * @return
     */
    abstract boolean isValidHash(String hashSalt);
    
    /**
     * Hashes a byte[] and a salt byte[] and returns a byte[].
     * 
     * @param password is the byte[] to hash
     * @param salt is the byte[] to used as a salt
     * @return byte[] is the password + salt bytes of the algorithm
     */
    byte[] hash(byte[] password, byte[] salt, int iterations) {
        // Have to initialize the digest before we can update it and digest it.
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // We always have MD5 and SHA.
            throw new RuntimeException(e);
        }
        digest.reset();
        update(digest, password, salt);

        // Process the digest.  Hash and salt must match.
        byte[] input = digest.digest();
        for (int i = 0; i < iterations; i++) {
            digest.reset();
            input = digest.digest(input);
        }
        return input;
    }
    
    /**
     * Implements the Backup and Archive password hashing algorithm, i.e. SHA-1 hash + Base64 encode of a byte array
     * containing a hashed password + salt combined with colons (':') and converted to Base64.
     */
    public static class C42HashStrategy extends HashStrategy {
        private static final long serialVersionUID = 4792512833885705571L;

        /**
         * Setup defaults.
         */
        public C42HashStrategy() {
            super("SHA-1");
        }

        @Override
        public boolean isValidHash(String hashSalt) {
            // Note: This only works because C42HashStrategy always Base64 encodes the hash and the salt, so both
            // parts end with '='.
            if (LangUtils.hasValue(hashSalt)) {
                // Expected format is hash:salt
                return hashSalt.matches(".*=:.*=");
            }
            return false;
        }

        @Override
        void update(MessageDigest digest, byte[] password, byte[] salt) {
            // Do the bytes in the following order salt + password = digest, digest, digest, etc.
            digest.update(salt);
            digest.update(password);
        }

        @Override
        String finalize(byte[] hash, byte[] salt) {
            String hashString = encoder.encodeWithoutNewlines(hash);
            String saltString = encoder.encodeWithoutNewlines(salt);
            // Note: Only C42HashStrategy stores the hash and salt in the same string, so only this Strategy
            // does the encoding and colon operation here.
            return hashString + ":" + saltString;
        }

        @Override
        String extractAlgorithm(String hash) {
            // C42 always uses SHA-1.
            return "SHA-1";
        }
    }
    
    /**
     * Implements the most industry standard way to hash passwords (MD5 and SHA-1).  Also supports optional salting
     * prefixed with a 'S' character in the algorithm specification (i.e. 'SMD5' and 'SSHA').  This hasher also 
     * includes the algorithm and 'S' salt value as a prefix within curly braces (i.e. '{MD5}' for no salt or '{SMD5}' for salt).  
     * The passed in algorithm is e.g. 'MD5' or 'SHA-1'. 
     * 
     * The salt bytes are appended to the hash bytes before the whole array is Base64 encoded.
     */
    public static class StandardHashStrategy extends HashStrategy {
        private static final long serialVersionUID = -3237495999929647299L;
        public static Pattern ALG_PATTERN = Pattern.compile("\\{(MD5|SMD5|SHA|SSHA)\\}");

        /**
         * Creates a hash strategy for the given algorithm (i.e. MD5 or SHA)
         * 
         * @param algorithm is the algorithm to use, e.g. MD5 or SHA-1
         */
        public StandardHashStrategy(String algorithm) {
            super(algorithm);
        }

        @Override
        public boolean isValidHash(String hashSalt) {
            if (hashSalt == null) {
                return false;
            }
            String hashAlgorithm = extractAlgorithm(hashSalt);
            return LangUtils.equals(algorithm, hashAlgorithm);
        }

        @Override
        void update(MessageDigest digest, byte[] password, byte[] salt) {
            digest.update(password);
            digest.update(salt);
        }

        @Override
        String finalize(byte[] hash, byte[] salt) {
            byte[] merged = new byte[hash.length + salt.length];
            for (int i = 0; i < hash.length; i++) {
                merged[i] = hash[i];
            }
            for (int i = 0; i < salt.length; i++) {
                merged[i + hash.length] = salt[i];
            }

            String alg = algorithm.replaceAll("-1", "");
            if (salt.length > 0) {
                alg = "S" + alg;
            }
            
            // Important: The entire merged byte[] is just encoded with base64.
            return "{" + alg + "}" + encoder.encodeWithoutNewlines(merged);
        }
        
        /*
         * Returns the algorithm used based on the hashSalt string or byte length of the decoded byte[].
         * If the string doesn't carry one of the prefixes mentioned for this strategy, but the decoded byte
         * array length equals the digest length of a common algorithm, that algorithm is assumed.
         */
        @Override
        String extractAlgorithm(String hashSalt) {
            Matcher matcher = ALG_PATTERN.matcher(hashSalt);
            String matched = null;
            if (matcher.find()) {
                // Only the first match is used.
                matched = matcher.group(1);
                if (matched.endsWith("MD5")) {
                    return "MD5";
                } else if (matched.endsWith("SHA")) {
                    return "SHA-1";
                }

                log.log(Level.WARNING, "Hashing algorithm found, but not supported yet: " + matched);
                return null;
            } else {
                // We can find no artifacts to indicate the algorithm.  We are going to test
                // the length of the decoded byte[] to infer the algorithm used.
                byte[] hashSaltBytes;
                try {
                    hashSaltBytes = encoder.decode(hashSalt);
                } catch (RuntimeException e) {
                    return null; // not base64 (e.g. a plain text password), so no hash
                }
                
                if (hashSaltBytes.length == 16) {
                    // 16 bytes is the length of an MD5 digest
                    return "MD5";
                }
                if (hashSaltBytes.length == 20) {
                    // 20 bytes is the length of a SHA-1 digest
                    return "SHA-1";
                }
                // There is no idea what algorithm is being used to hash this byte[]
                return null;
            }
        }
    }
}
