package com.lorbetec.service.checkupgrade

import com.ixlatra.common.CPVersion
import com.ixlatra.common.CPVersionService
import com.ixlatra.common.cpc.message.CPCVersionMessage2
import com.ixlatra.service.CPService
import com.ixlatra.service.upgrade.UpgradeStateRepository
import com.renrilin.logging.LoggerFactory
import com.lorbetec.service.AgentPaths
import com.google.inject.Singleton
import jakarta.inject.Inject
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Asks the authority for an upgrade of this computer: the authority answers the version message
 * with the patches to download, which the service's download manager fetches. A check that finds
 * the authority not connected is tried again later (see [UpgradeDownloadRetryTracker]).
 */
@Singleton
open class CheckUpgradeService @Inject constructor(
    private val app: CPService,
    private val versionService: CPVersionService,
    private val upgradeStateRepository: UpgradeStateRepository,
    private val agentPaths: AgentPaths,
    private val scheduler: ScheduledExecutorService,
) {
    @Volatile
    private var lastCheck: String? = null
    private val retryTracker = UpgradeDownloadRetryTracker()

    /**
     * What [run] would do now, without doing it.
     */
    open fun dryRun(): Status {
        val connected = app.peer?.isCPCConnected ?: false
        return status(if (connected) "would ask the authority for an upgrade" else "authority not connected, no check")
    }

    /**
     * Sends this computer's version to the authority, which answers with the patches to apply.
     */
    open fun run() {
        val peer = app.peer
        val cpc = peer?.connectCPC(false)
        lastCheck = if (peer == null || cpc == null) {
            log.info("SKIP upgrade check, authority not connected")
            scheduleRetry()
            "${Instant.now()} authority not connected"
        } else {
            retryTracker.reset()
            val msg = CPCVersionMessage2(CPVersion.getVersion())
            msg.properties.setProperty("minimumVersion", CPVersion.getMinimumVersion().toString())
            // the authority offers the patches for this OS (as the version message sent on connecting does)
            msg.properties.setProperty(CPCVersionMessage2.Property.OS_NAME, System.getProperty("os.name"))
            val sent = peer.sendMessage(cpc, msg)
            log.info("Asked the authority for an upgrade; sent={}", sent)
            "${Instant.now()} version sent=$sent"
        }
    }

    open fun status(): Status = status(lastCheck)

    private fun scheduleRetry() {
        val interval = synchronized(retryTracker) { retryTracker.nextRetryInterval(MAX_RETRY_INTERVAL) } ?: return
        scheduler.schedule({ run() }, interval.toMinutes().coerceAtLeast(1), TimeUnit.MINUTES)
    }

    private fun status(check: String?): Status {
        val peerConfig = app.config.servicePeer
        val downloads = agentPaths.upgradeDirectory.toFile().listFiles()?.map(File::getName)?.sorted() ?: emptyList()
        return Status(
            currentVersion = "${versionService.getProductVersion()}.${versionService.getBuildNumber()}",
            upgradeVersion = peerConfig.upgradeVersion.value?.let { "$it.${peerConfig.upgradeBuildNumber.value}" },
            failure = upgradeStateRepository.getFailure(),
            downloadedFiles = downloads,
            check = check
        )
    }

    /**
     * The upgrade state for the console (as JSON).
     */
    data class Status(
        val currentVersion: String,
        val upgradeVersion: String?,
        val failure: String?,
        val downloadedFiles: List<String>,
        val check: String?
    )

    companion object {
        private val log = LoggerFactory.getLogger(CheckUpgradeService::class.java, "UPGRADE:: ")
        private val MAX_RETRY_INTERVAL: Duration = Duration.ofHours(4)
    }
}
