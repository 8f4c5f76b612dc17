/*
 * Hands out the single version 1 factory, whose key factory and serializer both build ArchiveKeyV1
 * values. Serializing puts the prefix before the base64 of the key bytes, and deserializing checks
 * and strips that prefix before decoding. Each key copies its bytes when it is built and when they
 * are read, so a caller's array never aliases a stored key.
 */
package com.renrilin.archive.key;

import java.util.Arrays;
import java.util.Base64;

/**
 * The factories of archive keys by version. A version 1 key is its raw bytes; as text it is "V1:" followed by the
 * bytes in base64.
 */
public final class ArchiveKeyAbstractFactory implements IArchiveKeyAbstractFactory {
    /**
     * The prefix comes from the enum name, giving "V1:"; renaming the constant would change stored
     * text, and text already stored would no longer parse.
     */
    private static final String V1_PREFIX = ArchiveKeyVersion.V1.name() + ":";

    private static final ArchiveKeyAbstractFactory V1 = new ArchiveKeyAbstractFactory();

    private ArchiveKeyAbstractFactory() {
    }

    /**
     * A null version throws NullPointerException at the switch; the default branch is reached only
     * by a version added to the enum without a case here.
     */
    public static IArchiveKeyAbstractFactory getFactory(ArchiveKeyVersion version) {
        switch (version) {
        case V1:
            return V1;
        default:
            throw new IllegalArgumentException("Unknown archive key version " + version);
        }
    }

    public IArchiveKeyFactory createArchiveKeyFactory() {
        return new IArchiveKeyFactory() {
            public IArchiveKey createWithoutMetadata(byte[] key) {
                return new ArchiveKeyV1(key);
            }
        };
    }

    public IArchiveKeySerializer createArchiveKeySerializer() {
        return new IArchiveKeySerializer() {
            public String serialize(IArchiveKey key) {
                return V1_PREFIX + Base64.getEncoder().encodeToString(key.getKey());
            }

            public IArchiveKey deserialize(String text) {
                // Trimming lets stored text carry surrounding whitespace; invalid base64 also
                // makes the decoder throw IllegalArgumentException, so both kinds of bad input
                // fail the same way.
                String t = text.trim();
                if (!t.startsWith(V1_PREFIX)) {
                    throw new IllegalArgumentException("Not a " + ArchiveKeyVersion.V1 + " archive key");
                }
                return new ArchiveKeyV1(Base64.getDecoder().decode(t.substring(V1_PREFIX.length())));
            }
        };
    }

    /**
     * A version 1 key: the key bytes.
     */
    private static final class ArchiveKeyV1 implements IArchiveKey, java.io.Serializable {
        /**
         * A fixed serialVersionUID keeps Java serialization working as long as the fields keep
         * their form.
         */
        private static final long serialVersionUID = -2746163981632493735L;

        private final byte[] key;

        ArchiveKeyV1(byte[] key) {
            // The copy keeps later changes to the caller's array out of the key; a null array
            // throws here.
            this.key = key.clone();
        }

        public ArchiveKeyVersion getVersion() {
            return ArchiveKeyVersion.V1;
        }

        public byte[] getKey() {
            return key.clone();
        }

        public int getLength() {
            return key.length;
        }

        @Override
        public boolean equals(Object obj) {
            // Arrays compare by identity, so equality and hashCode use the byte contents: two keys
            // with the same bytes are equal.
            return obj instanceof ArchiveKeyV1 && Arrays.equals(key, ((ArchiveKeyV1) obj).key);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(key);
        }

        @Override
        public String toString() {
            // Shows the version and length only, not the key bytes.
            return "ArchiveKey[" + ArchiveKeyVersion.V1 + ", length=" + key.length + "]";
        }
    }
}
