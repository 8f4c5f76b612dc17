/*
 * On macOS, deletes the old application log directory under Library/Logs. That directory sits at
 * the filesystem root for a root install and under the user's home otherwise. isAlreadyApplied is
 * true on any other OS or when the directory no longer exists.
 */
package com.ixlatra.service.upgrade

import com.renrilin.io.AgentFileUtilityService
import com.renrilin.logging.Logger
import com.renrilin.logging.LoggerFactory
import com.renrilin.utils.Os
import com.renrilin.utils.SystemProperties
import com.renrilin.utils.SystemPropertiesService
import jakarta.inject.Inject
import java.nio.file.Path

/**
 * Removes the old Library/Logs/LorbeTec log directory on macOS.
 */
class MacOldLogDirCleanupUpgrade @Inject constructor(
    private val fileUtilityService: AgentFileUtilityService,
    private val systemPropertiesService: SystemPropertiesService
) : IUpgrade {

    override fun isAlreadyApplied(): Boolean {
        if (SystemProperties.getOs() != Os.Macintosh) return true
        return !fileUtilityService.exists(getOldLogDirectory())
    }

    override fun run(): Boolean {
        // The result of deleteAll is only logged, and run returns false whatever it is.
        val deletedAll = fileUtilityService.deleteAll(getOldLogDirectory())
        log.info("Deleted old log directory {}; deletedAll={}", getOldLogDirectory(), deletedAll)
        return false
    }

    /**
     * A root install uses /Library/Logs/LorbeTec, and otherwise the path is under the user's home
     * directory.
     */
    private fun getOldLogDirectory(): Path {
        // This is a relative path that is resolved below, e.g. a home of /Users/a gives
        // /Users/a/Library/Logs/ followed by APP_NAME.
        val path = Path.of(MACOS_LIBRARY, MACOS_LOGS, APP_NAME)
        val parent =
            if (systemPropertiesService.isRootInstall) Path.of("/") else Path.of(systemPropertiesService.userHome)
        return parent.resolve(path)
    }

    companion object {
        private val log: Logger = LoggerFactory.getLogger(MacOldLogDirCleanupUpgrade::class.java, "LOG_CLEANUP:: ")
        private const val APP_NAME = "LorbeTec"
        private const val MACOS_LIBRARY = "Library"
        private const val MACOS_LOGS = "Logs"
    }
}
