/*
 * Command-line tool that parses one date argument with a fixed pattern and prints its epoch
 * milliseconds.
 */
package com.ixlatra.common.util;

import com.renrilin.utils.Time;

/**
 * Convert a version date String to a long.
 * 
 */
public class CPVersionToLong {
    public static void main(String[] args) throws Exception {
        // Any argument count other than one prints the usage text and exits with status 1.
        if (args.length != 1) {
            System.out.println("Usage: java " + CPVersionToLong.class.getName() + " <"
                    + "yyyy-MM-dd'T'HH:mm:ss:SSSZ" + ">");
            System.exit(1);
        }
        System.out
                .print((Time.parseDateFromString("yyyy-MM-dd'T'HH:mm:ss:SSSZ", args[0])).getTime());
    }
}
