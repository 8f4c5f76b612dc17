package com.renrilin.io;

/**
 * Unsigned values kept in signed Java types.
 */
public class Unsigned {

    /** e.g. (short) -1 gives 65535. */
    public static int fromUnsignedShort(short s) {
        return s & 0xFFFF;
    }

    public static short toUnsignedShort(int i) {
        return (short) (i & 0xFFFF);
    }
}
