/*
 * At service startup on macOS, unless deauthorizing, excludes the agent's appDataDirectory and
 * macAppPackage from Time Machine backups. Paths already excluded are left alone. Failures are
 * only logged and never stop the job.
 */
package com.lorbetec.service.timemachine

import com.renrilin.io.AgentFileUtilityService
import com.renrilin.logging.Logger
import com.renrilin.logging.LoggerFactory
import com.renrilin.service.ServiceStartupJob
import com.renrilin.utils.Os
import com.renrilin.utils.SystemProperties
import com.lorbetec.service.AgentPaths
import jakarta.inject.Inject
import java.nio.file.Path

class TimeMachineExclusionStartupJob @Inject constructor(
    private val agentFileUtilityService: AgentFileUtilityService,
    private val agentPaths: AgentPaths
) : ServiceStartupJob {
    override fun run() {
        exclude(agentPaths.appDataDirectory)
        exclude(agentPaths.macAppPackage)
    }

    override fun include(deauth: Boolean): Boolean = !deauth && SystemProperties.isOs(Os.Macintosh)

    private fun exclude(path: Path) {
        // Because a failed check counts as excluded, a path whose status cannot be read is never
        // excluded by this job.
        if (isAlreadyExcluded(path)) {
            log.debug("$path is already excluded")
        } else {
            // A failed exclusion is logged as a warning, and run still goes on to the next path.
            agentFileUtilityService.excludeFromTimeMachineBackup(path)
                .onSuccess { log.info("Excluded $path") }
                .onFailure { log.warn("Unable to exclude $path; ${it.message}") }
        }
    }

    // Assumes the path is excluded when the check itself fails.
    private fun isAlreadyExcluded(path: Path): Boolean =
        agentFileUtilityService.isExcludedFromTimeMachineBackup(path)
            .onFailure { log.warn("Unable to determine if $path is excluded; ${it.message}") }
            .getOrNull() ?: true

    companion object {
        private val log: Logger = LoggerFactory.getLogger(TimeMachineExclusionStartupJob::class.java, "TimeMachine:: ")
    }
}
