package com.renrilin.crypto;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.utils.Base64;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A class that centralizes all functionality and knowledge of how to generate password hashes + salts, verify passwords
 * with hashes + salts, and extracting a salt from a string with a hash.  The StringHasher is able to parse
 * and determine what algorithms to use for hashing by examining stored Strings of hash, salt, and algorithm information.
 * 
 * How do salt strategies and hash strategies differ?<br>
 * 
 *  - Salt strategies dictate how to generate a salt byte[] or parse it out of a stored password String.
 *  - Hash strategies dictate how password and salt bytes are digested and how the digest and salt are encoded into a password String.<br>
 *
 */
public class StringHasher implements Serializable {
    private static final long serialVersionUID = 1686355972725139707L;
	private static final Logger log = Logger.getLogger(StringHasher.class.getName());

    public static final String ALGORITHM_SHA = "SHA-1";
    public static final String ALGORITHM_MD5 = "MD5";
    public static final String ALGORITHM_C42 = "C42";
    
    private static final Base64 encoder = new Base64();
    private int iterations;
    private final String name;
    private SaltStrategy saltStrategy;
    private HashStrategy hashStrategy;
    private String algorithm = ALGORITHM_SHA;
    
    public boolean verifyMethodsExist(Logger log) {
        try {
            SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            log.log(Level.SEVERE, "Unable to validate passwords or create password hashes. Missing library, SecureRandom.getInstance(\"SHA1PRNG\").");
            return false;
        }
        try {
            MessageDigest.getInstance(algorithm);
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

    public static final StringHasher C42 = new StringHasher("C42 Hasher", ALGORITHM_SHA, HashStrategy.C42, SaltStrategy.buildC42(), 4242);
    // A standard MD5 hasher.
    public static StringHasher STANDARD_MD5 = new StringHasher("Standard MD5 Hasher", ALGORITHM_MD5, HashStrategy.STANDARD_MD5, SaltStrategy.buildStandard(), 0);
    // A standard SHA-1 hasher. 
    public static StringHasher STANDARD_SHA = new StringHasher("Standard SHA-1 Hasher", ALGORITHM_SHA, HashStrategy.STANDARD_SHA, SaltStrategy.buildStandard(), 0);
    
    
    public static StringHasher getInstance(String algorithm) {
        if (LangUtils.equals(algorithm, ALGORITHM_MD5)) {
            return STANDARD_MD5;
        }
        if (LangUtils.equals(algorithm, ALGORITHM_SHA)) {
            return STANDARD_SHA;
        }
        if (LangUtils.equals(algorithm, ALGORITHM_C42)) {
            return C42;
        }
        throw new DebugRuntimeException("Unknown " + StringHasher.class.getSimpleName() + " - " + algorithm);
    }
    
    /**
     * Returns the correct StringHasher to verify a password for an already hashed password, if one can be determined.  Verifying
     * passwords hashed with an older algorithm requires that we be able to look at an existing hashed password and correctly determine
     * what hasher is needed to compare it.  This is the method to find the correct hasher, if one exists.  
     * 
     * Since all hashers can tell us if a string is one of their own, this uses the static hasher objects, i.e. C42, STANDARD_MD5, STANDARD_SHA.
     * 
     * Note: Since C42 hashes always have colon separators between the hash and the salt, they are very easy to detect.
     * 
     * @param hashedPw is the hashed password
     * @return
     */
    public static StringHasher getInstanceFromHash(String hashedPw) {
        if (C42.isValidHash(hashedPw)) {
            return C42;
        } else if (STANDARD_MD5.isValidHash(hashedPw)) {
            return STANDARD_MD5;
        } else if (STANDARD_SHA.isValidHash(hashedPw)) {
            return STANDARD_SHA;
        } else {
            log.finer("Unable to determine algorithm for hashed password.");
            return null;
        } 
    }
    
    /**
     * Used to prevent plain text passwords from being logged in log files incorrectly.  This method tries to
     * determine if a hashed password was passed to the method, in which case it logs the password, but if the 
     * hashed password cannot be verified the password is masked.
     * @param password
     * @return
     */
    public static String logPassword(String password) {
        StringHasher hasher = getInstanceFromHash(password);
        
        if (hasher != null) {
            return password;
        } else {
            return "****";
        }
    }
    
    /**
     * Takes an actual password and an already salted and hashed password and determines if they match.
     * The hashing algorithm is determined from the stored password.
     * @param clearPassword is the clear, unencrypted password
     * @param storedPassword is the hashed and possibly salted password
     * @return true if the passwords match, false otherwise
     */
    public static boolean checkPassword(String clearPassword, String storedPassword) {
        if (LangUtils.hasValue(clearPassword) && LangUtils.hasValue(storedPassword)) {
            // Determine what algorithm would be used to encode the stored password.
            StringHasher pwHasher = StringHasher.getInstanceFromHash(storedPassword);

            if (pwHasher == null) {
                // We don't have any way of knowing what algorithm is used to hash these passwords, so the
                // stored password is compared as plain text.
                return LangUtils.equals(clearPassword, storedPassword);
            }
            
            byte[] salt = pwHasher.getSalt(storedPassword);

            // Create a hash for clearPassword using the salt and algorithm used to salt the the stored password.
            String checkHash = pwHasher.hash(clearPassword, salt);
            
            // Stored passwords without an algorithm prefix are compared without the prefix.
            if (!storedPassword.startsWith("{")) {
                               checkHash = checkHash.replaceFirst("\\{(SMD5|MD5|SSHA|SHA)\\}", "");

            }
            
            // Compare the new hash with the stored password.
            log.finer("Comparing " + checkHash + " with " + storedPassword + " using " + pwHasher.algorithm );
            return checkHash.equals(storedPassword);
        }
        // Fail authentication if the clear or hashed password is blank.
        return false;
    }

    /**
     * Creates a hasher with the given name, algorithm, hash and salt strategies and iteration count.
     * 
     * @param name
     * @param algorithm
     * @param hashStrategy
     * @param saltStrategy
     * @param iterations
     */
    public StringHasher(String name, String algorithm, HashStrategy hashStrategy, SaltStrategy saltStrategy, int iterations) {
        this.name = name;
        setAlgorithm(algorithm);
        setHashStrategy(hashStrategy);
        setSaltStrategy(saltStrategy);
        setIterations(iterations);
    }
    
    public void setAlgorithm(String algorithm) {
        if (ALGORITHM_SHA.equals(algorithm) || ALGORITHM_MD5.equals(algorithm)) {
            this.algorithm = algorithm;
        } else {
            throw new IllegalArgumentException("Algorithm is not currently supported: " + algorithm);
        }
    }
    
    public void setSaltStrategy(SaltStrategy strategy) {
        this.saltStrategy = strategy;
        if (hashStrategy != null) {
            saltStrategy.setHashStrategy(hashStrategy);
        }
    }
    
    public void setHashStrategy(HashStrategy strategy) {
        if (saltStrategy != null) {
            saltStrategy.setHashStrategy(strategy);
        }
        this.hashStrategy = strategy;
    }
    
    /**
     * Extracts the salt bytes from a stored hash and salt String using the salt strategy.
     * @param hashSalt is the stored hash and salt
     * @return the salt bytes, empty if none can be found
     */
    public byte[] getSalt(String hashSalt) {
        return saltStrategy.extractSalt(hashSalt);
    }
    
    public void setIterations(int iters) {
        this.iterations = iters;
    }
    
    /**
     * Returns true if the hashSalt is in the format of this hasher's hash strategy.
     * @param hashSalt is the stored hash and salt String
     * @return true if the algorithm and hash are found
     */
    public boolean isValidHash(String hashSalt) {
        return hashStrategy.isValidHash(hashSalt);
    }
    
    public String hashNoSalt(String clearPassword) {
        return hash(clearPassword, SaltStrategy.EMPTY_BYTE_ARRAY);
    }
    
    /**
     * Take a password and generate a salt and hash.
     * 
     * @param clearPassword is the password to hash
     * @return
     */
    public String hash(String clearPassword) {
        byte[] bSalt = saltStrategy.generateSalt();
        return hash(clearPassword, bSalt);
    }
    
    /**
     * Take a password and a salt and generate a hash.
     * 
     * @param clearPassword is the password to hash
     * @param salt is the salt for the hashing algorithm
     * @return
     */
    public String hash(String clearPassword, byte[] salt) {
        // Error - the password is null.
        if (clearPassword == null) {
            throw new IllegalArgumentException("Unable to create password hash. The password is null.");
        }
        
        byte[] bSalt = SaltStrategy.EMPTY_BYTE_ARRAY;
        if (salt != null) {
            bSalt = salt;
        }
        
        try {
            if (LangUtils.hasValue(clearPassword)) {
                // Hash the received password with the salt and encode the result. 
                byte[] hash = hashStrategy.hash(clearPassword.getBytes("UTF-8"), bSalt, iterations);
                return hashStrategy.finalize(hash, bSalt);
            }
            else {
                return null;
            }
        } catch (Throwable e) {
            throw new RuntimeException("Unable to get password hash for algorithm: " + algorithm, e);
        }
    }

    public static void main(String args[]) {
        // Create an example for each type of password storage style.
        System.out.println("C42    salt exmaple: " + C42.hash("admin"));
        System.out.println("MD5    salt example: " + STANDARD_MD5.hash("admin"));
        System.out.println("MD5 no salt example: " + STANDARD_MD5.hashNoSalt("admin"));
        System.out.println("SHA    salt example: " + STANDARD_SHA.hash("admin"));
        System.out.println("SHA no salt exmaple: " + STANDARD_SHA.hashNoSalt("admin"));
        
        // Passwords to examine.
        compare("admin", "admin");
        compare("yomomma", "asdfdf");
        compare("yomomma", "V66qCJIE0qRoqP0aVIREJw==");
        compare("yomomma", "{MD5}V66qCJIE0qRoqP0aVIREJw==");
        compare("yomomma", "{SMD5}pD8QeaE5Iz96lTiYpUvlkq8WLG4=");
        compare("yomomma", "{SMD5}PMwKHExqc6ahkkIY/nlaPPgRJrTb7xhg");
        compare("yomomma", "{MD5}V66qCJIE0qRoqP0aVIREJw==");
        compare("yomomma", "{SSHA}A2KauZuQtGO0fTlhKBzMtcmOSxXtdwV6");
        compare("yomomma", "{SSHA}zbKEEGR133PwCQegYaflxQGd9y4KOR1XPfEL3g==");
        compare("yomomma", "ERa6r2bWbbLNtMQnDuhVAl6aV4s=");
        compare("yomomma", "{SHA}ERa6r2bWbbLNtMQnDuhVAl6aV4s=");

        StringHasher c42Hasher = C42;
        if (checkPassword("admin", "/FkB31Sclr+awjyHLJzNv2kLThw=:eZ5iJTDcc10=")) {
            System.out.println("C42 password compare with an existing generated password works.");
        } else {
            System.out.println("!!! Oops. C42 password compare failed!");
        }
        
        // Test everything at once and verify it works.
        String hash = c42Hasher.hash("yomomma");
        if (checkPassword("yomomma", hash)) {
            System.out.println("C42 password generation and compare works.");
        } else {
            System.out.println("!!! Oops. C42 password generation and compare failed!");
        }
    }
    
    private static void compare(String clearPassword, String hashedPassword) {
        if (checkPassword(clearPassword, hashedPassword)) {
            System.out.println(hashedPassword + " matches.");
        } else {
            System.out.println("!!! Oops. " + hashedPassword + " is not a hash for " + clearPassword);
        }
    }
    
    @Override
	public String toString() {
        return this.name;
    }
}
