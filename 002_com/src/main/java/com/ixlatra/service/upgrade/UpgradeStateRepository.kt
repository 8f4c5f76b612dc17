/*
 * Keeps the last upgrade failure and a shortcuts-deleted flag, each under its own key in
 * UniversalStorageService. The setters overwrite the stored value and the remove methods clear it.
 */
package com.ixlatra.service.upgrade

import com.renrilin.kotlin.getOrNull
import com.renrilin.service.storage.UniversalStorageService
import jakarta.inject.Inject

/**
 * Stores the upgrade failure and shortcut-deletion state in [UniversalStorageService].
 */
class UpgradeStateRepository @Inject constructor(
    val storage: UniversalStorageService,
) {
    fun getFailure(): String? {
        // Returns null when no failure is stored.
        return storage.getPropertyString(FAILURE_KEY).getOrNull()
    }

    fun setFailure(failure: UpgradeFailure) {
        storage.setPropertyEnum(FAILURE_KEY, failure)
    }

    /**
     * Writes the same key as the enum overload, so whichever setter ran last wins.
     */
    fun setFailure(failure: String) {
        storage.setPropertyString(FAILURE_KEY, failure)
    }

    fun removeFailure() {
        storage.removeProperty(FAILURE_KEY)
    }

    fun wereShortcutsDeleted(): Boolean {
        // A missing flag reads as false, both before shortcutsDeleted runs and after
        // removeShortcutsDeleted.
        return storage.getPropertyBoolean(SHORTCUTS_DELETED_KEY).getOrNull() ?: false
    }

    fun shortcutsDeleted() {
        storage.setPropertyBoolean(SHORTCUTS_DELETED_KEY, true)
    }

    fun removeShortcutsDeleted() {
        storage.removeProperty(SHORTCUTS_DELETED_KEY)
    }

    companion object {
        private const val FAILURE_KEY = "upgrade_failure"
        private const val SHORTCUTS_DELETED_KEY = "shortcuts_deleted_before_upgrade"
    }
}
