/*
 * Keeps the latest upgrade failure under one storage key: setFailure stores the enum,
 * removeFailure deletes it, and getFailure reads it back as a string or null.
 */
package com.ixlatra.service.upgrade

import com.renrilin.kotlin.getOrNull
import com.renrilin.service.storage.UniversalStorageService
import javax.inject.Inject

class UpgradeStateRepository @Inject constructor(
    val storage: UniversalStorageService
) {
    companion object {
        private const val FAILURE_KEY = "upgrade_failure"
    }

    fun getFailure(): String? = storage.getPropertyString(FAILURE_KEY).getOrNull()

    fun setFailure(failure: UpgradeFailure) {
        storage.setPropertyEnum(FAILURE_KEY, failure)
    }

    fun removeFailure() {
        storage.removeProperty(FAILURE_KEY)
    }
}
