/*
 * At service start, checks whether a recorded upgrade took effect by comparing the target version
 * and build in config with the running ones. A match clears the stored failure. A mismatch records
 * PF_FAILED_TO_APPLY and deletes downloaded upgrades. In both cases the target is cleared, config
 * is persisted and the patch alerts are removed, so the check runs once per upgrade.
 */
package com.ixlatra.service.upgrade

import com.ixlatra.common.CPVersionService
import com.ixlatra.common.alert.ApplyingPatchAlert
import com.ixlatra.common.alert.DownloadingPatchAlert
import com.ixlatra.common.alert.PatchFailedAlert
import com.ixlatra.service.IServiceConfig
import com.ixlatra.service.model.IServiceModel
import com.renrilin.exception.DebugException
import com.renrilin.logging.LoggerFactory
import com.renrilin.service.ServiceStartupJob
import javax.inject.Inject

/**
 * Upgrade finalization checks to see if this is a post-upgrade call and cleans up.
 */
class AfterUpgradeStartupJob @Inject constructor(
    private val configProvider: IServiceConfig,
    private val upgradeStateRepository: UpgradeStateRepository,
    private val downloadManager: DownloadManager,
    private val serviceModel: IServiceModel,
    private val versionService: CPVersionService
) : ServiceStartupJob {

    override fun run() {
        val currentVersion = versionService.versionNumber
        val currentBuildNumber = versionService.buildNumber
        val config = configProvider.config
        val upgradeVersion = config.servicePeer.upgradeVersion.value ?: 0L
        val upgradeBuildNumber = config.servicePeer.upgradeBuildNumber.value ?: 0L
        // Unset values read as 0, so both must be positive to count as a pending upgrade; e.g.
        // target 7.120 with running 7.118 takes the failure branch.
        if (upgradeVersion > 0 && upgradeBuildNumber > 0) {
            if (upgradeVersion == currentVersion && upgradeBuildNumber == currentBuildNumber) {
                upgradeStateRepository.removeFailure()
                log.info("Upgrade successfully applied.")
            } else {
                upgradeStateRepository.setFailure(UpgradeFailure.PF_FAILED_TO_APPLY)
                val msg = "Upgrade FAILED, cleaning failed upgrades; " +
                        "upgradeVersion=$upgradeVersion.$upgradeBuildNumber, " +
                        "currentVersion=$currentVersion.$currentBuildNumber"
                log.warn(msg, DebugException(msg, toString()))
                downloadManager.removeUpgrades(currentVersion)
            }
            // Clearing and persisting the target keeps the next start from checking this upgrade
            // again.
            config.servicePeer.upgradeVersion.value = null
            config.servicePeer.upgradeBuildNumber.value = null
            configProvider.persist()
            serviceModel.alerts.remove(DownloadingPatchAlert.GUID)
            serviceModel.alerts.remove(ApplyingPatchAlert.GUID)
            serviceModel.alerts.remove(PatchFailedAlert.GUID)
            // Saves the model so the alert removals are kept.
            serviceModel.save()
        } else {
            log.debug("SKIP running ${AfterUpgradeStartupJob::class.java.simpleName} - missing upgrade version")
        }
    }

    /**
     * The job takes part only when deauth is false.
     */
    override fun include(deauth: Boolean) = !deauth

    companion object {
        private val log = LoggerFactory.getLogger(AfterUpgradeStartupJob::class.java, "UPGRADE:: ")
    }
}
