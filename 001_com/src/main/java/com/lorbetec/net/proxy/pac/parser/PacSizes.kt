package com.lorbetec.net.proxy.pac.parser

/**
 * The number of bytes in the given number of megabytes.
 */
internal fun megabytes(count: Int): Long = count * 1024L * 1024L
