package com.renrilin.io;

import java.io.Closeable;
import java.io.IOException;

public class IOUtil {

    /**
     * Closes quietly; null is allowed.
     */
    public static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing to do on close
            }
        }
    }
}
