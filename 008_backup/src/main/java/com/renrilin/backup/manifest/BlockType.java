/*
 * Packs a block's encryption code and flags into the one type byte stored in each block record,
 * and reads them back out. The encryption code keeps the low 4 bits and the flags use the bits
 * above them, so each can be changed without touching the other. The reading methods first check
 * for UNKNOWN, because -1 has every bit set.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.Blowfish448;

/**
 * The type byte of a stored block: the low 4 bits hold the encryption code (0 none, 1 Blowfish 128, 2 Blowfish 448),
 * the high bits hold flags ({@link #COMPRESS} = 16). -1 means unknown.
 */
public final class BlockType {
    public static final byte UNKNOWN = -1;
    public static final byte ENCRYPTION_NONE = 0;
    public static final byte ENCRYPTION_BLOWFISH_128 = 1;
    public static final byte ENCRYPTION_BLOWFISH_448 = 2;
    public static final short COMPRESS = 16;

    private static final int ENCRYPTION_MASK = 0x0F;

    private BlockType() {
    }

    public static byte setFlag(byte type, short flag) {
        return (byte) (type | flag);
    }

    public static boolean isFlagSet(byte type, short flag) {
        // Without the UNKNOWN check, -1 would report every flag as set.
        return type != UNKNOWN && (type & flag) != 0;
    }

    public static byte setCompress(byte type) {
        return setFlag(type, COMPRESS);
    }

    public static boolean isCompressSet(byte type) {
        return isFlagSet(type, COMPRESS);
    }

    public static byte setEncryptionCode(byte type, byte code) {
        // Clears the low 4 bits before setting the code, and keeps the flags. For example, type 16
        // (compressed, no encryption) with code 2 gives 18.
        return (byte) ((type & ~ENCRYPTION_MASK) | (code & ENCRYPTION_MASK));
    }

    public static byte getEncryptionCode(byte type) {
        // UNKNOWN gives 15 here, so callers that test a code rely on the UNKNOWN checks below.
        return (byte) (type & ENCRYPTION_MASK);
    }

    public static byte getEncryptionCode(Blowfish448 cipher) {
        return cipher.is448() ? ENCRYPTION_BLOWFISH_448 : ENCRYPTION_BLOWFISH_128;
    }

    public static boolean isEncryptionEnabled(byte type) {
        return type != UNKNOWN && getEncryptionCode(type) != ENCRYPTION_NONE;
    }

    public static boolean isBlowfish128(byte type) {
        return type != UNKNOWN && getEncryptionCode(type) == ENCRYPTION_BLOWFISH_128;
    }

    public static boolean isBlowfish448(byte type) {
        return type != UNKNOWN && getEncryptionCode(type) == ENCRYPTION_BLOWFISH_448;
    }
}
