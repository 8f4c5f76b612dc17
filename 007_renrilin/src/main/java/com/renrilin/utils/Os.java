/*
 * Enumerates four named operating systems plus an Other constant.
 */
package com.renrilin.utils;

public enum Os {
    Windows, Macintosh, Linux, Solaris, Other
}
