package com.renrilin.crypto;

import com.renrilin.utils.Base64;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;
import java.security.SecureRandom;

/**
 * Determines the strategy for salting a password and parsing salt out for hashing from a stored hash and salt token. 
 * Three different strategies included.  One for C42 only, one for all standard algorithms and one without salt.
 *
 */
public abstract class SaltStrategy implements Serializable {

    private static final long serialVersionUID = 2729973209996269634L;

    public static final byte[] EMPTY_BYTE_ARRAY = new byte[] {}; 

    public HashStrategy hashStrategy;
    
    protected static final Base64 encoder = new Base64();
    
    /**
     * Build StandardSaltStrategy.  This salt strategy produces Unix like hashed passwords.  They may or may not have an '{MD5} or '{SMD5}' prefix.
     * @return
     */
    public static SaltStrategy buildStandard() {
        return new StandardSaltStrategy();
    }
    
    /**
     * Build C42SaltStrategy.  These are original backup hashes in C42 format, Base64(Hash):Base64(Salt).
     * @return
     */
    public static SaltStrategy buildC42() {
        return new C42SaltStrategy();
    }
    
    /**
     * Build NoSaltStrategy.  This salt strategy isn't salting at all and returns zero length byte arrays for extractSalt() and generateSalt().
     * This is used to create non-salted hashes, or hashes without salts, that begin with a '{MD5}' or '{SHA}' prefix.
     * @return
     */
    public static SaltStrategy buildNoSalt() {
        return new NoSaltStrategy();
    }
    
    /**
     * Pulls the salt byte[] from a hashSalt String. 
     *
     * @param hashSalt is the String of the algorithm and salt byte array
     * @return
     */
     public abstract byte[] extractSalt(String hashSalt);
     
     /**
      * Generates a random 8 byte salt.
      * @return
      */
     public byte[] generateSalt() {
         byte bSalt[] = new byte[8];
         try {
             // Get a pseudo-random number generator and make the salt.
             SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
             // Use an 8 byte salt.
             random.nextBytes(bSalt);
         } catch (Throwable e) {
             throw new RuntimeException("Unable to create password hash, " + e.toString(), e);
         }                         
         return bSalt;
     }
     
     
     /**
      * Inject the HashStrategy into the salt strategy when it is ready.  Supports 
      * some additional types of HashStrategy (i.e. null salts) not feasible without
      * knowing details about the HashStrategy. StringHasher injects it when its
      * strategies are set.
      * @param hashStrategy is the strategy to use
      */
     public void setHashStrategy(HashStrategy hashStrategy) {
         this.hashStrategy = hashStrategy;
     }
     
     /**
      * Implements the Backup and Archive password salting algorithm, i.e. Base64 string encoding of a byte array
      * containing a randomly generated, 8 byte salt that is stored with a Base64 encoded hash containing
      * a colon as a separator, <base64-hash>:<base64-salt>.
      */
     public static class C42SaltStrategy extends SaltStrategy {
         private static final long serialVersionUID = 7241427244501989098L;
         @Override
         public byte[] extractSalt(String hashSalt) { 
             // Split the hash and salt.
             if (LangUtils.hasValue(hashSalt)) {
                 String hashSaltArray[] = hashSalt.split(":");
                 if (hashSalt != null && hashSaltArray.length == 2 && LangUtils.hasValue(hashSaltArray[0]) && LangUtils.hasValue(hashSaltArray[1])) {
                     // Get the salt as bytes.
                     return SaltStrategy.encoder.decode(hashSaltArray[1]);
                 }
             }
             // Salt is blank.  String is bad.  
             return SaltStrategy.EMPTY_BYTE_ARRAY;
         }
     }
     
    /**
     * Implements the most industry standard way to salt passwords using optional <code>{MD5}</code>, <code>{SMD5}</code>, <code>{SHA}</code>, <code>{SSHA}</code> 
     * like prefixes. 
     */
    public static class StandardSaltStrategy extends SaltStrategy {
        private static final long serialVersionUID = -4068760372018448448L;

        @Override
        public byte[] extractSalt(String hashSalt) {
            int numBytes = 0;
            
            if (LangUtils.hasValue(hashSalt)) {
                // Remove the hashing algorithm prefix, i.e. {SMD5}, if there is one.
                String value = hashSalt.replaceFirst("\\{.*\\}", "");
                // Tells us whether a prefix was stripped.
                boolean hasPrefix = !value.equals(hashSalt);

                // Get the hashSalt as a byte array and then get the algorithm.  
                byte[] hashSaltBytes = SaltStrategy.encoder.decode(value);

                String alg = hashStrategy.extractAlgorithm(hashSalt);
                if (alg == null) {
                    return EMPTY_BYTE_ARRAY;
                }
                
                if ("MD5".equals(alg)) {
                    numBytes = hashSaltBytes.length - 16;
                } else if ("SHA-1".equals(alg)) {
                    numBytes = hashSaltBytes.length - 20;
                }
                
                if (numBytes <= 0) {
                    return EMPTY_BYTE_ARRAY;
                }
                
                // Bytes 0 to (length - numBytes) = Digest
                // Bytes (length - numBytes) to length = Salt
                // Then salt is whatever is left over after we take out the digest bytes.
                byte[] saltBytes = new byte[numBytes];                
                
                for (int i = hashSaltBytes.length - saltBytes.length; i < hashSaltBytes.length; i++) {
                    saltBytes[i - (hashSaltBytes.length - saltBytes.length)] = hashSaltBytes[i];
                }

                return saltBytes;
            }
            
            // Salt is blank.  String is bad.  
            return EMPTY_BYTE_ARRAY;
        }
    }

    /**
     * Implements no salting, or "none".  Returns a zero length byte[] and neither extracts or generates salts.
     */
    public static class NoSaltStrategy extends SaltStrategy {
        private static final long serialVersionUID = 1413260935481822212L;

        @Override
        public byte[] extractSalt(String hashSalt) {
            return SaltStrategy.EMPTY_BYTE_ARRAY;
        }

        @Override
        public byte[] generateSalt() {
            return SaltStrategy.EMPTY_BYTE_ARRAY;
        }
    }
}
