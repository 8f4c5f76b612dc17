package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.BackupSource;
import com.renrilin.backup.TargetBackupManager;
import com.renrilin.backup.manifest.BackupServerProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

/**
 * Runs archive maintenance of the archives this computer keeps for others: a queue for maintenance the user asked
 * for, and a queue for the regular maintenance of every archive (each job decides by the run rules whether it is
 * due).
 */
public class ArchiveMaintenanceManager {
    private static final Logger log = Logger.getLogger(ArchiveMaintenanceManager.class.getName());

    private TargetBackupManager backupManager;
    private ArchiveMaintenanceQueue userQueue;
    private ArchiveMaintenanceQueue queue;

    public ArchiveMaintenanceManager() {
    }

    public synchronized void init(TargetBackupManager backupManager) {
        this.backupManager = backupManager;
        userQueue = new ArchiveMaintenanceQueue(this, true, backupManager, backupManager.getThrottler().getInstance(),
                new UserRequestedLoader());
        queue = new ArchiveMaintenanceQueue(this, false, backupManager, backupManager.getThrottler().getInstance(),
                new AllArchivesLoader());
    }

    public synchronized void start() {
        if (userQueue != null) {
            userQueue.start();
            queue.start();
        }
    }

    public synchronized void stop() {
        if (userQueue != null) {
            userQueue.stop();
            queue.stop();
        }
    }

    /**
     * Queues maintenance of the archive (in the user queue if the user asked for it).
     */
    public void addMaintJob(long sourceGuid, long targetGuid, boolean userRequested, boolean priority,
            boolean required) {
        ArchiveMaintenanceQueue q = userRequested ? userQueue : queue;
        if (q == null) {
            log.warning("Maintenance manager not initialized, dropping job " + sourceGuid + "-" + targetGuid);
            return;
        }
        q.addJob(sourceGuid, targetGuid, priority, required);
    }

    public void addUserRequestedMaintJob(long sourceGuid, long targetGuid, boolean required) {
        addMaintJob(sourceGuid, targetGuid, true, true, required);
    }

    /**
     * Interrupts the archive's running maintenance (it can be picked up again later).
     * 
     * @return true if a running job was interrupted
     */
    public boolean interruptMaintJob(long sourceGuid, long targetGuid) {
        if (userQueue == null) {
            return false;
        }
        boolean interrupted = userQueue.interruptJob(sourceGuid, targetGuid);
        return queue.interruptJob(sourceGuid, targetGuid) || interrupted;
    }

    public void log() {
        if (userQueue != null) {
            userQueue.log();
            queue.log();
        }
    }

    /** The archives whose user asked for maintenance; a required one gets the required date. */
    private final class UserRequestedLoader implements ArchiveMaintenanceQueue.MaintJobLoader {
        public List<ArchiveMaintenanceQueue.MaintJob> getMaintJobs() {
            List<ArchiveMaintenanceQueue.MaintJob> jobs = new ArrayList<ArchiveMaintenanceQueue.MaintJob>();
            for (BackupSource source : backupManager.getBackupSources()) {
                try {
                    BackupServerProperties props = source.getManifestMgr().getServerProperties();
                    if (props.isUserRequested()) {
                        ArchiveMaintenanceQueue.MaintJob job = new ArchiveMaintenanceQueue.MaintJob(source
                                .getSourceId(), source.getTargetId());
                        job.setUserRequestedDate(props.isMaintenanceRequired() ? ArchiveMaintenanceQueue.REQUIRED_DATE
                                : new Date());
                        jobs.add(job);
                    }
                } catch (IOException e) {
                    log.warning("Unable to read archive properties of " + source + ", " + e);
                }
            }
            return jobs;
        }
    }

    /** Every archive; the run rules decide when a job runs whether it is due. */
    private final class AllArchivesLoader implements ArchiveMaintenanceQueue.MaintJobLoader {
        public List<ArchiveMaintenanceQueue.MaintJob> getMaintJobs() {
            List<ArchiveMaintenanceQueue.MaintJob> jobs = new ArrayList<ArchiveMaintenanceQueue.MaintJob>();
            for (BackupSource source : backupManager.getBackupSources()) {
                jobs.add(new ArchiveMaintenanceQueue.MaintJob(source.getSourceId(), source.getTargetId()));
            }
            return jobs;
        }
    }

    @Override
    public String toString() {
        return "ArchiveMaintenanceManager[" + backupManager + "]";
    }
}
