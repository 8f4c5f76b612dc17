/*
 * Removes leftover logs from the agent log directory: files named restart_*.log, upgrade_*.log or
 * upgrade.*.log, the aed.log file and the native subdirectory. isAlreadyApplied reports true only
 * when none of these remain. run deletes them, and getLogFiles does the name matching for both
 * methods.
 */
package com.ixlatra.service.upgrade

import com.renrilin.io.AgentFileUtilityService
import com.renrilin.logging.LoggerFactory
import com.lorbetec.service.AgentPaths
import jakarta.inject.Inject
import java.nio.file.Path

/** Clean up previous logs. */
class UpgradeCleanupOldLogs @Inject constructor(
    private val agentPaths: AgentPaths,
    private val fileUtilityService: AgentFileUtilityService,
) : IUpgrade {

    override fun isAlreadyApplied(): Boolean {
        val logFiles = getLogFiles(RESTART_LOG_PATTERN)
        val upgradeLogFiles = getLogFiles(UPGRADE_LOG_PATTERN)
        val aedLogFiles = getLogFiles(AED_LOG)
        // Applied only when no matching log file is found and the native directory is absent.
        return logFiles.isEmpty() && upgradeLogFiles.isEmpty()
                && !fileUtilityService.exists(agentPaths.logDirectory.resolve(NATIVE_LOG_DIR_NAME))
                && aedLogFiles.isEmpty()
    }

    override fun run(): Boolean {
        val logFiles = mutableListOf<Path>()
        logFiles.addAll(getLogFiles(RESTART_LOG_PATTERN))
        logFiles.addAll(getLogFiles(UPGRADE_LOG_PATTERN))
        // The native directory and aed.log are added whether or not they exist, so the logged
        // count always includes these two entries.
        logFiles.add(agentPaths.logDirectory.resolve(NATIVE_LOG_DIR_NAME))
        logFiles.add(agentPaths.logDirectory.resolve(AED_LOG))
        log.info("Deleting {} old log files", logFiles.size)
        logFiles.forEach { fileUtilityService.deleteAll(it) }
        return false
    }

    /**
     * Only regular files are kept. Kotlin's String.matches needs the whole name to match, so
     * restart_1.log.bak is skipped.
     */
    private fun getLogFiles(pattern: String): List<Path> {
        val files = fileUtilityService.listFiles(agentPaths.logDirectory.toFile(), null)
        return files.filter { it.isFile && it.name.matches(Regex(pattern)) }
            .map { it.toPath() }
            .toList()
    }

    companion object {
        private val log = LoggerFactory.getLogger(UpgradeCleanupOldLogs::class.java, "LOG_CLEANUP:: ")
        private const val RESTART_LOG_PATTERN = "restart_.*\\.log"
        /**
         * Matches upgrade_x.log and upgrade.x.log, but not upgradex.log.
         */
        private const val UPGRADE_LOG_PATTERN = "upgrade[_\\.].*\\.log"
        private const val NATIVE_LOG_DIR_NAME = "native"
        private const val AED_LOG = "aed.log"
    }
}
