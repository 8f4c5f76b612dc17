/*
 * Reacts to a finished proactive device migration by storing the migration guid and a preservation
 * start time, setting how long the migration archive is kept, and submitting one low-priority
 * restore job per backup set. When a restore with the DEVICE_MIGRATION subtype starts, it reads
 * the stored guid back and posts the restore id to the authority REST API, retrying while the
 * authority answers 400. The two storage properties are the state the event handlers share. The
 * preservation window is recalculated at startup, after a migration, and whenever the duration
 * setting changes.
 */
package com.lorbetec.service.migration

import com.ixlatra.service.ServiceTimeoutConfig
import com.ixlatra.service.event.RestoreStartedServiceEvent
import com.ixlatra.service.model.IServiceModel
import com.ixlatra.service.model.RestorePriority
import com.renrilin.backup.restore.ClientRestoreSubType
import com.renrilin.backup.restore.ExistingFilesRestoreStrategy
import com.renrilin.backup.restore.FilePermissionsRestoreStrategy
import com.renrilin.backup.restore.RestoreJob
import com.renrilin.backup.restore.RestoreType
import com.renrilin.logging.LoggerFactory
import com.renrilin.service.AuthScope
import com.renrilin.service.IAuthorizedService
import com.renrilin.service.backup.BackupService
import com.renrilin.service.settings.ISettingsManager
import com.renrilin.service.settings.SettingsUpdateNotification
import com.renrilin.service.storage.AuthorizedStorageService
import com.renrilin.setting.BooleanSetting
import com.renrilin.setting.LongSetting
import com.renrilin.time.ITimeService
import com.lorbetec.service.rest.AuthorityRestRequesterProvider
import com.google.common.eventbus.EventBus
import com.google.common.eventbus.Subscribe
import com.google.common.util.concurrent.AbstractIdleService
import jakarta.inject.Inject
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

@AuthScope
@Suppress("UnstableApiUsage")
class DeviceMigrationService @Inject constructor(
    private val eventBus: EventBus,
    private val settingsManager: ISettingsManager,
    private val authorizedStorageService: AuthorizedStorageService,
    private val backupService: BackupService,
    private val timeService: ITimeService,
    private val serviceModel: IServiceModel,
    private val authorityRestRequesterProvider: AuthorityRestRequesterProvider,
    private val scheduledExecutorService: ScheduledExecutorService,
) : AbstractIdleService(), IAuthorizedService {
    private val log = LoggerFactory.getLogger(DeviceMigrationService::class.java, "MIG:: ")

    /**
     * Registers on the bus first and then blocks until authorized storage runs, because
     * updatePreservationWindow reads storage properties at the end of startup.
     */
    public override fun startUp() {
        log.debug("STARTING")
        eventBus.register(this)
        val authorizedWaitMs = ServiceTimeoutConfig.Config.AUTHORIZED_WAIT_FOR_SERVICES.millis
        log.debug("Waiting {}ms for authorized services", authorizedWaitMs)
        // The !! throws if the configured wait has no value, which fails startup.
        authorizedStorageService.awaitRunning(authorizedWaitMs!!, TimeUnit.MILLISECONDS)
        log.trace("Finished waiting for storage to start.")
        authorizedStorageService.addDependentService(this)
        // Recalculating at startup pushes a window stored before a restart to backupService again,
        // or clears it if it ended while the service was down.
        updatePreservationWindow()
    }

    override fun shutDown() {
        log.debug("STOPPING")
        eventBus.unregister(this)
    }

    /**
     * Writes the start time and guid before starting the restore, so onRestoreStarted can find the
     * guid once that restore begins.
     */
    @Subscribe
    fun onProactiveMigrationCompleted(event: ProactiveMigrationCompletedEvent) {
        val startTime = timeService.now.time
        log.info(
            "Proactive migration completed for deviceMigrationGuid={}! Migration archive preservation started at {}",
            event.deviceMigrationGuid, Instant.ofEpochMilli(startTime)
        )
        authorizedStorageService.setPropertyLong(MIGRATION_ARCHIVE_PRESERVATION_START_TIMESTAMP_KEY, startTime)
        authorizedStorageService.setPropertyString(DEVICE_MIGRATION_GUID_KEY, event.deviceMigrationGuid)

        log.info("Running post-migration tasks for deviceMigrationGuid={}", event.deviceMigrationGuid)
        // Because the start time was just set to now, the end becomes now plus the configured
        // days, for example now + 30 days with the default.
        updatePreservationWindow()
        startFullRestore(event.deviceMigrationGuid)
    }

    @Subscribe
    fun onRestoreStarted(event: RestoreStartedServiceEvent) {
        val restoreJob = event.restoreJob
        // Only restores built by startFullRestore carry this subtype; every other restore is
        // ignored.
        if (restoreJob.clientRestoreSubType != ClientRestoreSubType.DEVICE_MIGRATION) {
            return
        }

        // orElse(null) turns a missing property into null, which makes the handler log and stop
        // without contacting the authority.
        val deviceMigrationGuid = authorizedStorageService.getPropertyString(DEVICE_MIGRATION_GUID_KEY).orElse(null)
        if (deviceMigrationGuid == null) {
            log.warn(
                "Migration restore started but no deviceMigrationGuid found in storage; restoreId={}",
                restoreJob.restoreId
            )
            return
        }

        log.info(
            "Migration restore started: restoreId={}, deviceMigrationGuid={}",
            restoreJob.restoreId, deviceMigrationGuid
        )

        // The first post runs 2 seconds later on the executor, not on the event bus thread; a 400
        // reply schedules further attempts.
        scheduledExecutorService.schedule(
            { recordRestoreOnAuthority(deviceMigrationGuid, restoreJob.restoreId) },
            2, TimeUnit.SECONDS
        )
    }

    /**
     * Attempts 1 through MAX_RETRIES (5) that get a 400 each reschedule with attempt + 1, so at
     * most 6 posts are made; a 400 on attempt 6 falls through to the failure warning.
     */
    private fun recordRestoreOnAuthority(deviceMigrationGuid: String, restoreId: Long, attempt: Int = 1) {
        try {
            val path = "/api/v3/device/migration/$deviceMigrationGuid/restore/$restoreId"
            // A null requester makes the safe-call chain yield a null response, which is reported
            // by the second warning branch.
            val authorityRestRequester = authorityRestRequesterProvider.getAuthorityRestRequester()
            val response = authorityRestRequester
                ?.post(path)
                ?.execute()

            // If we get a 400 (restore record not found yet), retry a few times
            if (response != null && response.status == 400 && attempt <= MAX_RETRIES) {
                log.info(
                    "Restore record not found on authority (400), retrying in 1s (attempt {}/{}); restoreId={}, deviceMigrationGuid={}",
                    attempt, MAX_RETRIES, restoreId, deviceMigrationGuid
                )
                scheduledExecutorService.schedule(
                    { recordRestoreOnAuthority(deviceMigrationGuid, restoreId, attempt + 1) },
                    2, TimeUnit.SECONDS
                )
                return
            }

            // Any status of 300 or more counts as failure, including a 400 after the retries run
            // out; lower statuses count as success.
            if (response != null && response.status >= 300) {
                log.warn(
                    "Failed to record migration restore on authority: deviceMigrationGuid={}, status={}, body={}",
                    deviceMigrationGuid, response.status, response.body
                )
            } else if (response == null) {
                log.warn(
                    "Failed to record migration restore on authority: deviceMigrationGuid={}, rest requester not available",
                    deviceMigrationGuid
                )
            } else {
                log.info(
                    "Successfully recorded migration restore on authority: restoreId={}, deviceMigrationGuid={}",
                    restoreId, deviceMigrationGuid
                )
            }
        } catch (e: Exception) {
            log.error(
                "Exception while recording migration restore on authority: deviceMigrationGuid={}",
                deviceMigrationGuid, e
            )
        }
    }

    @Subscribe
    fun onSettingsUpdate(notification: SettingsUpdateNotification) {
        if (notification.hasSettingChanged(MIGRATION_ARCHIVE_PRESERVATION_DURATION_IN_DAYS)) {
            log.info("Migration archive preservation duration changed; recalculating window.")
            updatePreservationWindow()
        }
    }

    /**
     * Sets the archive preservation end time on backupService from the stored start time plus the
     * configured days. Example: start 1,000,000,000,000 ms plus 30 days (2,592,000,000 ms) gives
     * an end of 1,002,592,000,000 ms, which is kept if it is later than now.
     */
    private fun updatePreservationWindow() {
        // A null setting falls back to 30 days. A value below 1 returns early and leaves any end
        // time already set on backupService unchanged.
        val windowDays = settingsManager.getGeneralSetting(MIGRATION_ARCHIVE_PRESERVATION_DURATION_IN_DAYS) ?: 30L
        if (windowDays < 1L) {
            return
        }

        val deviceMigrationGuid = authorizedStorageService.getPropertyString(DEVICE_MIGRATION_GUID_KEY).orElse(null)
        // A missing start time becomes 0, which means no migration is recorded and nothing is
        // changed.
        val startTime = authorizedStorageService.getPropertyLong(MIGRATION_ARCHIVE_PRESERVATION_START_TIMESTAMP_KEY).orElse(0L) ?: 0L

        if (startTime > 0L) {
            val startInstant = Instant.ofEpochMilli(startTime)
            val endTimestamp = startInstant.plus(Duration.ofDays(windowDays)).toEpochMilli()
            val now = timeService.now.time
            if (endTimestamp > now) {
                val newEndTimestamp = Instant.ofEpochMilli(endTimestamp)
                log.info(
                    "Migration archive preservation window recalculated; now ends at {} for deviceMigrationGuid={}",
                    newEndTimestamp, deviceMigrationGuid
                )
                backupService.setMigrationArchivePreservationEndTimestamp(endTimestamp)
            } else {
                log.info("Migration archive preservation window has expired for deviceMigrationGuid={}", deviceMigrationGuid)
                // Clearing the end and removing the start time makes later calls return early. The
                // guid property is kept, so onRestoreStarted can still read it.
                backupService.setMigrationArchivePreservationEndTimestamp(0L)
                authorizedStorageService.removeProperty(MIGRATION_ARCHIVE_PRESERVATION_START_TIMESTAMP_KEY)
            }
        }
    }

    /**
     * A null setting counts as disabled, because the check needs an explicit true.
     */
    private fun startFullRestore(deviceMigrationGuid: String) {
        if (settingsManager.getGeneralSetting(DEVICE_MIGRATION_FULL_RESTORE_ENABLED) != true) {
            log.info("Skipping full restore for deviceMigrationGuid={} as it is disabled by setting", deviceMigrationGuid)
            return
        }

        if (!backupService.isReady) {
            log.warn("Cannot trigger migration restore: backup manager not available; deviceMigrationGuid={}", deviceMigrationGuid)
            return
        }

        log.info("Starting full restore: deviceMigrationGuid={}", deviceMigrationGuid)
        val self = backupService.self
        val userId = self.getUserId()
        val sourceGuid = self.guid
        val config = backupService.config
        // Each backup set gets its own job. Sets with no paths or no destinations are skipped, and
        // the others still run.
        for (backupSet in config.backupSets.values) {
            val pathSet = backupSet.backupPaths.combinedAgentPathSet
            if (pathSet.allPaths.isEmpty()) {
                log.info(
                    "Skip migration restore for backupSet={}, no backup paths configured; deviceMigrationGuid={}",
                    backupSet.name, deviceMigrationGuid
                )
                continue
            }

            // Only the first destination in the map's iteration order is used as the restore
            // source target.
            val destination = backupSet.destinations.values.firstOrNull()
            if (destination == null) {
                log.info(
                    "Skip migration restore for backupSet={}, no destinations configured; deviceMigrationGuid={}",
                    backupSet.name, deviceMigrationGuid
                )
                continue
            }

            val targetId = destination.id
            val restoreJob = RestoreJob(userId, sourceGuid, targetId)
            // Sets the node guid only when the target computer and its node guid are both known;
            // otherwise the job is left as constructed.
            setNodeGuid(targetId, restoreJob)
            restoreJob.setIncludeDeleted(false)
            restoreJob.setFilePermissionsRestoreStrategy(FilePermissionsRestoreStrategy.CURRENT)
            restoreJob.setUserName(null)
            // A null data key logs a warning and returns from the whole method, so the remaining
            // backup sets are not processed. Jobs already submitted for earlier sets stay queued.
            // The let block ends in a Unit-returning log call, so the elvis branch runs only when
            // the key is null.
            backupService.dataKey?.let {
                restoreJob.setDataKey(it)
                restoreJob.setNumBytesToRestore(0)
                restoreJob.setNumFilesToRestore(0)
                restoreJob.addRestoreGroup(pathSet, 0)
                restoreJob.setExistingFileRestoreStrategy(ExistingFilesRestoreStrategy.SKIP_IF_NEWER)
                restoreJob.setValidate(true)
                restoreJob.setLocalRestore(false)
                restoreJob.setRestoreType(RestoreType.CLIENT)
                // This subtype is the value onRestoreStarted filters on, which is how a started
                // restore is linked back to the migration.
                restoreJob.setClientRestoreSubType(ClientRestoreSubType.DEVICE_MIGRATION)
                // The current device's own computer guid is set as the accepting guid, so files
                // are restored to this machine.
                restoreJob.setAcceptingGuid(serviceModel.socialNetworkModel.myComputer.guid)
                log.info(
                    "Triggering migration restore for backupSet={} from targetId={} with {} paths; deviceMigrationGuid={}",
                    backupSet.name, targetId, pathSet.allPaths.size, deviceMigrationGuid
                )
                backupService.addRestore(restoreJob, RestorePriority.LOW)
                log.info(
                    "Migration restore job submitted successfully: restoreId={}, backupSet={}, deviceMigrationGuid={}",
                    restoreJob.restoreId, backupSet.name, deviceMigrationGuid
                )
            } ?: log.warn("Unable to start full restore, missing data key; deviceMigrationGuid={}", deviceMigrationGuid).let {
                return
            }
        }
    }

    /**
     * Looks up the target computer in the social network model and sets its node guid on the job.
     * Missing data at either step is only logged at debug level.
     */
    private fun setNodeGuid(targetGuid: Long, restoreJob: RestoreJob) {
        val computer = serviceModel.socialNetworkModel.getComputer(targetGuid)
        if (computer == null) {
            log.debug("No computer found. target={}", targetGuid)
            return
        }

        val nodeGuid: Long? = computer.nodeGuid
        if (nodeGuid == null) {
            log.debug("No node found. target={} computer={}", targetGuid, computer)
            return
        }

        log.debug("found nodeGuid={}. target={}", nodeGuid, targetGuid)
        restoreJob.setNodeGuid(nodeGuid)
    }

    companion object {
        /**
         * These storage keys hold the state the event handlers share; the start time is removed
         * once the window expires.
         */
        private const val MIGRATION_ARCHIVE_PRESERVATION_START_TIMESTAMP_KEY =
            "device_migration_archivePreservation_startTime"
        private const val DEVICE_MIGRATION_GUID_KEY = "device_migration_guid"
        /**
         * Caps the retries on a 400 from the authority in recordRestoreOnAuthority.
         */
        private const val MAX_RETRIES = 5

        /**
         * The default of 30 matches the fallback used in updatePreservationWindow when the setting
         * reads as null.
         */
        val MIGRATION_ARCHIVE_PRESERVATION_DURATION_IN_DAYS =
            LongSetting("device_migration_archivePreservation_durationInDays", 30L)

        /**
         * Indicates whether full restore should be triggered after device migration.
         */
        val DEVICE_MIGRATION_FULL_RESTORE_ENABLED =
            BooleanSetting("device_migration_fullRestoreEnabled", true)

        val DEVICE_MIGRATION_ENABLED =
            BooleanSetting("device_migration_enabled", true)
    }
}
