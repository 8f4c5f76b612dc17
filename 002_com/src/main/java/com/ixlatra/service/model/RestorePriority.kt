/*
 * Ranks restore priority, where declaration order defines precedence.
 */
package com.ixlatra.service.model

enum class RestorePriority {
    // ORDER IS IMPORTANT
    HIGH,
    NORMAL,
    LOW;

    fun isHigherThan(other: RestorePriority): Boolean {
        return this.ordinal < other.ordinal
    }
}
