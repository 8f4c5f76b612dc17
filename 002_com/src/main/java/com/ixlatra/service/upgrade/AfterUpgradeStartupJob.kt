/*
 * Runs at startup, unless include is called with deauth true, to settle the outcome of an agent
 * upgrade. It first clears leftover .tmp upgrade files and the three patch alerts. It then
 * compares the stored upgrade and last-known version and build numbers with the running ones. A
 * failed apply is recorded in the upgrade state repository, with an error code read from a
 * log-directory file when one is present. A success clears any earlier failure. In both cases the
 * stored upgrade version is cleared and persisted, and Windows shortcuts deleted during the
 * upgrade are recreated once.
 */
package com.ixlatra.service.upgrade

import com.ixlatra.common.CPVersionService
import com.ixlatra.common.alert.ApplyingPatchAlert
import com.ixlatra.common.alert.DownloadingPatchAlert
import com.ixlatra.common.alert.PatchFailedAlert
import com.ixlatra.common.config.ServiceConfig
import com.ixlatra.service.IServiceConfig
import com.ixlatra.service.model.IServiceModel
import com.renrilin.io.AgentFileUtilityService
import com.renrilin.logging.LoggerFactory
import com.renrilin.service.ServiceStartupJob
import com.renrilin.service.cloaking.WindowsShortcutsService
import com.renrilin.utils.Os
import com.renrilin.utils.SystemProperties
import com.lorbetec.service.AgentPaths
import jakarta.inject.Inject
import java.nio.file.Path

class AfterUpgradeStartupJob @Inject constructor(
    private val configProvider: IServiceConfig,
    private val upgradeStateRepository: UpgradeStateRepository,
    private val downloadManager: DownloadManager,
    private val serviceModel: IServiceModel,
    private val versionService: CPVersionService,
    private val fileUtilityService: AgentFileUtilityService,
    private val agentPaths: AgentPaths,
    private val windowsShortcutsService: WindowsShortcutsService
) : ServiceStartupJob {

    override fun include(deauth: Boolean): Boolean = !deauth

    /**
     * Cases:
     * 1. Regular upgrade with successful application - persisted upgrade version matches the current version on startup
     * 2. Upgrade where the upgrade version was not persisted - last known version < current version on startup
     * 3. Otherwise the upgrade is treated as failed and recorded as PF_FAILED_TO_APPLY
     */

    override fun run() {
        val currentVersion = versionService.getVersionNumber()
        val currentBuildNumber = versionService.getBuildNumber()

        var upgradedNormally: Boolean
        var upgradeAbnormally: Boolean
        val config: ServiceConfig = configProvider.getConfig()
        // An unset value reads as 0, which the checks below treat as no pending upgrade.
        val upgradeVersion: Long = config.servicePeer.upgradeVersion.value ?: 0
        val upgradeBuildNumber: Long = config.servicePeer.upgradeBuildNumber.value ?: 0

        // delete upgrade files
        fileUtilityService.deleteFiles(agentPaths.upgradeDirectory.toFile(), ".*\\.tmp")
        // delete any upgrade alerts
        serviceModel.alerts.remove(DownloadingPatchAlert.GUID)
        serviceModel.alerts.remove(ApplyingPatchAlert.GUID)
        serviceModel.alerts.remove(PatchFailedAlert.GUID)
        // The file cleanup and alert removals happen even when the checks below return early, and
        // save persists the alert changes.
        serviceModel.save()

        // upgrade check
        val lastKnownVersion: Long = config.servicePeer.lastKnownVersion.value ?: 0
        val lastKnownBuildNumber: Long = config.servicePeer.lastKnownBuildNumber.value ?: 0

        upgradedNormally = (
                upgradeVersion == currentVersion
                        && upgradeBuildNumber == currentBuildNumber
                )

        // && binds tighter than ||, so this means the last-known version is set and the running
        // one is either a higher version or the same version with a higher build. For example,
        // last known 5.10 with current 5.12 or 6.0 gives true, and with current 5.10 gives false.
        upgradeAbnormally = (lastKnownVersion > 0L
                && (currentVersion > lastKnownVersion || currentVersion == lastKnownVersion
                && currentBuildNumber > lastKnownBuildNumber)
                )

        val upgradeVersionExists = upgradeVersion > 0L

        if (!upgradeVersionExists && !upgradeAbnormally) {
            // we're not in the middle of an upgrade
            log.debug(
                "SKIP running ${AfterUpgradeStartupJob::class.java.simpleName} - missing upgrade version"
            )
            return
        }
        // This is reached only when a stored upgrade version differs from the running version or
        // build and there is no abnormal upgrade. An abnormal upgrade counts as a success even if
        // the stored version differs.
        if (!upgradedNormally && !upgradeAbnormally) {
            // we attempted to upgrade, but we are still on the old version
            upgradeStateRepository.setFailure(UpgradeFailure.PF_FAILED_TO_APPLY)

            // Get the error code for the failure
            var upgradeError = 0

            val errorFile: Path = agentPaths.logDirectory.resolve("upgrade_error")
            // existsWait is given a 5-second duration and a 60-second timeout. If the file never
            // appears, the failure stays the plain code and the log shows error 0.
            if (fileUtilityService.existsWait(
                    file = errorFile,
                    duration = java.time.Duration.ofSeconds(5L),
                    timeout = java.time.Duration.ofSeconds(60L)
                )
            ) {
                // Only integer text replaces the failure with the coded form, e.g. "42" gives
                // PF_FAILED_TO_APPLY:42. Any other content leaves the plain code.
                fileUtilityService.readText(errorFile).toIntOrNull()?.let {
                    upgradeError = it
                    upgradeStateRepository.setFailure("PF_FAILED_TO_APPLY:$upgradeError")
                }
            }

            // The file is deleted whether or not it was read, so a later startup cannot reuse this
            // code.
            fileUtilityService.deleteIfExists(errorFile)

            log.warn(
                "UPGRADE FAILURE DETECTED; upgradeError=PF_FAILED_TO_APPLY:${upgradeError}, upgradeVersion=$upgradeVersion.$upgradeBuildNumber, currentVersion=$currentVersion.$currentBuildNumber"
            )

            downloadManager.removeUpgrades(currentVersion)
        } else {
            // clear out previous failures
            upgradeStateRepository.removeFailure()
            log.info("Upgrade successfully applied.")
            log.info(
                "Upgrade successfully applied." +
                        " lastKnownVersion=$lastKnownVersion.${lastKnownBuildNumber}" +
                        " -> currentVersion=$currentVersion.$currentBuildNumber"
            )
        }
        // Clearing these means a later startup sees no upgrade version and skips, unless the
        // abnormal check matches.
        config.servicePeer.upgradeVersion.value = null
        config.servicePeer.upgradeBuildNumber.value = null
        configProvider.persist()

        // Recreate Windows shortcuts if they were deleted during upgrade
        if (SystemProperties.isOs(Os.Windows) && upgradeStateRepository.wereShortcutsDeleted()) {
            log.info("Recreating Windows shortcuts after upgrade")
            // The finally block clears the marker even on failure, so recreation is attempted only
            // once per deletion.
            try {
                windowsShortcutsService.recreateShortcuts()
                log.info("Windows shortcuts recreated successfully after upgrade")
            } catch (e: Exception) {
                log.warn("Failed to recreate Windows shortcuts after upgrade", e)
            } finally {
                // Clear the marker regardless of success/failure
                upgradeStateRepository.removeShortcutsDeleted()
            }
        }


    }

    companion object {
        private val log = LoggerFactory.getLogger(AfterUpgradeStartupJob::class.java, "UPGRADE:: ")
    }
}
