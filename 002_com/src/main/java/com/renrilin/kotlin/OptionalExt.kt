@file:JvmName("OptionalExt")

package com.renrilin.kotlin

import java.util.Optional

/**
 * The value of the Optional, or null when it is empty.
 */
fun <T : Any> Optional<T>.getOrNull(): T? = orElse(null)
