package com.renrilin.crypto;

/**
 * The weak (rolling) checksum of a block: two 16 bit sums of the bytes, as in rsync.
 */
public class RollingChecksum {

    public static int calculate(byte[] data) {
        return calculate(data, 0, data.length);
    }

    public static int calculate(byte[] data, int offset, int length) {
        int a = 0;
        int b = 0;
        for (int i = 0; i < length; i++) {
            a += data[offset + i];
            b += (length - i) * data[offset + i];
        }
        return (a & 0xffff) | (b << 16);
    }
}
