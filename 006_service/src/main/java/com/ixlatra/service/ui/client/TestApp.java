/*
 * A scripted test client for the backup service: it opens a ServiceClient connection and lets each
 * reply decide the next request. In source mode, connecting asks for the root's child file
 * versions. That reply stores the first entry's path in restorePath and fetches its contents. The
 * contents reply builds and submits a RestoreJob for that path, restore start and stats replies
 * keep polling restore stats at one-second gaps, and a completed restore starts a regex file
 * search. Otherwise connecting resumes the system. Any finished scan fetches the config, whose
 * reply toggles the backup paths and sends them back.
 */
package com.ixlatra.service.ui.client;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.ui.message.AccountResponseMessage;
import com.ixlatra.service.ui.message.ActionCompletedMessage;
import com.ixlatra.service.ui.message.AddRestoreResponseMessage;
import com.ixlatra.service.ui.message.AlertListMessage;
import com.ixlatra.service.ui.message.BackupCompletedMessage;
import com.ixlatra.service.ui.message.BackupStartedMessage;
import com.ixlatra.service.ui.message.BackupStatsMessage;
import com.ixlatra.service.ui.message.BackupStatsSummaryMessage;
import com.ixlatra.service.ui.message.BackupStoppedMessage;
import com.ixlatra.service.ui.message.ComputerConnectedMessage;
import com.ixlatra.service.ui.message.ComputerDisconnectedMessage;
import com.ixlatra.service.ui.message.ComputerUnauthorizedMessage;
import com.ixlatra.service.ui.message.ComputersMessage;
import com.ixlatra.service.ui.message.CopyJobResponseMessage;
import com.ixlatra.service.ui.message.GetAllVersionsResultMessage;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsResultMessage;
import com.ixlatra.service.ui.message.GetChildrenPathsResultMessage;
import com.ixlatra.service.ui.message.GetConfigResponseMessage;
import com.ixlatra.service.ui.message.GetFileContentsResultMessage;
import com.ixlatra.service.ui.message.GetFreeSpaceResponseMessage;
import com.ixlatra.service.ui.message.GetHistoryLogResponseMessage;
import com.ixlatra.service.ui.message.GetRootPathsResponseMessage;
import com.ixlatra.service.ui.message.IServiceMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.ixlatra.service.ui.message.PingResponseMessage;
import com.ixlatra.service.ui.message.RegisterResultMessage;
import com.ixlatra.service.ui.message.RemoveFriendResponseMessage;
import com.ixlatra.service.ui.message.RestoreJobsResponseMessage;
import com.ixlatra.service.ui.message.RestoreStartedMessage;
import com.ixlatra.service.ui.message.RestoreStatsMessage;
import com.ixlatra.service.ui.message.RestoreStoppedMessage;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.ixlatra.service.ui.message.SaveFriendResponseMessage;
import com.ixlatra.service.ui.message.ScanStartedMessage;
import com.ixlatra.service.ui.message.ScanStatsMessage;
import com.ixlatra.service.ui.message.ScanStoppedMessage;
import com.ixlatra.service.ui.message.SearchFileVersionsResultMessage;
import com.ixlatra.service.ui.message.ShutdownMessage;
import com.ixlatra.service.ui.message.SourceBackupStatsMessage;
import com.ixlatra.service.ui.message.StatusResponseMessage;
import com.ixlatra.service.ui.message.TargetComputerUsagesMessage;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.ixlatra.service.ui.message.UpdateLicenseMessage;
import com.ixlatra.service.ui.message.UsersMessage;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.FileVersionSet;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.io.FileUtility;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.logging.Format42;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.message.Message;
import com.renrilin.utils.AWorker;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each reply type has its own receiveMessage overload, so the next request in a chain is issued
 * from the handler for the previous reply rather than from a central loop.
 */
public class TestApp extends ClientReceiverAdaptor {

    private final static Logger log = Logger.getLogger(TestApp.class.getName());

    /**
     * Set in start before connecting, because connected() reads it as soon as the link is up; it
     * also decides whether a completed restore triggers a search.
     */
    private boolean source;
    private ServiceClient uiClient;
    /**
     * The same timestamp is passed to every query and to the restore group, so all requests here
     * look at one consistent point.
     */
    private final long restoreTimestamp = 0;
    /**
     * Both ids hold the same value, which makes the check in the children-file-versions handler
     * always take its first branch.
     */
    private final long sourceId = 54;
    private final long targetId = 54;
    private ILocation location;
    /**
     * Stays null until a children-file-versions reply arrives; the contents handler reads it, so
     * that reply must come first for the restore group to hold a real path.
     */
    private Path restorePath;

    /**
     * Fields and uiClient are assigned before connect(), since the connected() callback uses all
     * of them.
     */
    public void start(boolean source, ILocation location) throws IOException {
        this.location = location;
        this.source = source;

        // Passing this as the receiver routes every reply to the overloads below.
        uiClient = new ServiceClient(TestApp.class.getSimpleName(), this, this.location);
        uiClient.addLogCategory(TestApp.class.getName());
        connect();
    }

    /**
     * Shared by start and disconnected, so a reconnect uses the same message interface as the
     * first connection.
     */
    private void connect() throws IOException {
        uiClient.connect(IServiceMessage.class);
    }

    @Override
    public void connected() {
        if (source) {
            uiClient.getChildrenFileVersions(sourceId, targetId, FileId.ROOT_ID, restoreTimestamp, true, null);
        } else {
            uiClient.resumeSystem();
        }
    }

    @Override
    public void disconnected() {
        log.info("Disconnected");
        try {
            connect();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void receiveMessage(Message message) {
        // Fallback for any message type without its own overload below, logged as a warning so
        // such messages stand out.
        log.warning("ClientMessageReceiver: unhandled message=" + message);
    }

    @Override
    public void receiveMessage(ScanStartedMessage message) {
        log.info("File scan started!");
    }

    @Override
    public void receiveMessage(ScanStoppedMessage message) {
        // A stopped scan leads to getConfig, and the config reply then rewrites the backup paths,
        // so every scan completion causes one config update.
        log.info("File scan stopped!");
        uiClient.getConfig();
    }

    @Override
    public void receiveMessage(ScanStatsMessage message) {
        log.info("ScanStats: " + message.getScanStats());
    }

    @Override
    public void receiveMessage(BackupStartedMessage message) {
        log.info("Backup started!");
    }

    @Override
    public void receiveMessage(BackupStoppedMessage message) {
        log.info("Backup stopped!");
    }

    @Override
    public void receiveMessage(BackupCompletedMessage message) {
        log.info("Backup completed!");
        if (source) {
        }
    }

    @Override
    public void receiveMessage(BackupStatsMessage message) {
        BackupStats bs = message.getBackupStats();
        log.info("BackupStats: " + bs + "\n-------");
    }

    @Override
    public void receiveMessage(SourceBackupStatsMessage message) {
        BackupStats bs = message.getBackupStats();
        log.info("SourceBackupStats: " + bs + "\n-------");
    }

    @Override
    public void receiveMessage(GetChildrenPathsResultMessage message) {
    }

    @Override
    public void receiveMessage(GetChildrenFileVersionsResultMessage message) {
        FileVersionSet fileVersionSet = message.getFileVersionSet();
        log.info("GetFileVersionsResult: " + message.getBackupQueryData() + ", #fileVersions="
                + fileVersionSet.getFileVersions().size());

        Collection fileVersions = fileVersionSet.getFileVersions();
        // With equal ids only the first version is used; an empty set makes iterator().next()
        // throw NoSuchElementException before any request is sent.
        if (targetId == sourceId) {
            FileVersion fileVersion = (FileVersion) fileVersions.iterator().next();
            BackupFile backupFile = fileVersion.getBackupFile();
            // Remembered here because the contents reply does not carry the path, yet the restore
            // job built from it needs one.
            restorePath = backupFile.getPath();
            FileId fileId = backupFile.getFileId();
            uiClient.getFileContents(sourceId, targetId, fileId, restoreTimestamp, true);
        } else {
            // Walks every entry: a directory asks for its own children, which comes back to this
            // same handler, and a file asks for its version list. Each reply therefore descends
            // one level, until the whole tree below the start has been listed.
            Iterator iter = fileVersions.iterator();
            while (iter.hasNext()) {
                FileVersion fileVersion = (FileVersion) iter.next();
                BackupFile backupFile = fileVersion.getBackupFile();
                FileId fileId = backupFile.getFileId();
                log.info(backupFile.getSourcePath());
                if (backupFile.isDirectory()) {
                    uiClient.getChildrenFileVersions(sourceId, targetId, fileId, restoreTimestamp, true, null);
                } else {
                    uiClient.getAllVersions(sourceId, targetId, fileId);
                }
            }
        }
    }

    @Override
    public void receiveMessage(GetAllVersionsResultMessage message) {
        // Logs every version of one file, turning its timestamp into a Date so the log shows when
        // each version was made.
        VersionSet versionSet = message.getVersionSet();
        Collection versions = versionSet.getVersions();
        log.info("GetAllVersionsResult: " + message.getBackupQueryData() + ", #versions=" + versions.size());

        Iterator iter = versions.iterator();
        while (iter.hasNext()) {
            Version version = (Version) iter.next();
            log.info("version date: " + new Date(version.getTimestamp()) + ", " + version);
        }
    }

    @Override
    public void receiveMessage(SearchFileVersionsResultMessage message) {
        FileVersionSet fileVersionSet = message.getFileVersionSet();
        log.info("SearchFileVersionsResult: #fileVersions=" + fileVersionSet.getFileVersions().size());

        Collection fileVersions = fileVersionSet.getFileVersions();
        Iterator iter = fileVersions.iterator();
        while (iter.hasNext()) {
            FileVersion fileVersion = (FileVersion) iter.next();
            log.info("fileVersion=" + fileVersion);
            if (fileVersion.isDirectory()) {
                FileId fileId = fileVersion.getFileId();
                uiClient.getFileContents(sourceId, targetId, fileId, restoreTimestamp, true);
                break;
            }
        }
    }

    @Override
    public void receiveMessage(GetFileContentsResultMessage message) {
        // Builds the restore job from the contents summary, for example 3 directories and 10 files
        // give 13 items to restore, with the byte total taken from getSize.
        FileContents fc = message.getFileContents();
        log.info("GetFileContentsResult: fileContents=" + fc);

        // Job id 1 and the shared source and target ids; the job restores into "/restore/".
        RestoreJob ins = new RestoreJob(1, sourceId, targetId);
        ins.setNumFilesToRestore(fc.getNumDirectories() + fc.getNumFiles());
        ins.setNumBytesToRestore(fc.getSize());
        ins.setRestorePath("/restore/");
        // The group holds the single path saved earlier, restored as of the shared timestamp.
        PathSet restoreGroup = new PathSet();
        restoreGroup.addPath(restorePath);
        ins.addRestoreGroup(restoreGroup, restoreTimestamp);
        uiClient.addRestore(ins, this);
    }

    @Override
    public void receiveMessage(RestoreStartedMessage message) {
        log.info("Restore started!  targetId=" + message.getTargetId());
        getRestoreStats();
    }

    @Override
    public void receiveMessage(RestoreStoppedMessage message) {
        // A stopped message covers both outcomes, so isCompleted tells a finished restore apart
        // from one that was halted.
        if (message.getRestoreJob().isCompleted()) {
            log.info("Restore completed!");
            if (source) {
                // (?i) makes the match case-insensitive and .* allows any prefix, so names such as
                // notes.TXT or readme.txt match when the pattern is applied to the whole name.
                final String regex = "(?i).*txt";
                log.info("Search for files - regex=" + regex);
                uiClient.searchFileVersions(sourceId, targetId, regex, restoreTimestamp, true, null);
            }
        } else {
            log.info("Restore stopped!  targetId=" + message.getTargetId());
        }
    }

    @Override
    public void receiveMessage(StatusResponseMessage message) {
        log.info("StatusMessage : " + message);
    }

    @Override
    public void receiveMessage(RegisterResultMessage message) {
        log.info("RegisterResultMessage - " + message.toString());
    }

    @Override
    public void receiveMessage(ComputerConnectedMessage message) {
        log.info("Computer connected");
    }

    @Override
    public void receiveMessage(ComputerDisconnectedMessage message) {
        log.info("Computer disconnected");
    }

    @Override
    public void receiveMessage(ComputerUnauthorizedMessage message) {
        log.info("Computer unauthorized");
    }

    @Override
    public void receiveMessage(ComputersMessage message) {
        log.info(message.toString());
    }

    @Override
    public void receiveMessage(TargetComputerUsagesMessage message) {
        log.info(message.toString());
    }

    @Override
    public void receiveMessage(ActionCompletedMessage message) {
        log.info("Action completed");
    }

    @Override
    public void receiveMessage(GetHistoryLogResponseMessage message) {
        log.info(message.toString());
    }

    @Override
    public void receiveMessage(BackupStatsSummaryMessage message) {
        log.info("BackupStatsSummary: " + message.getStats());
    }

    @Override
    public void receiveMessage(LoginResponseMessage message) {
        log.info(message.toString());
    }

    @Override
    public void receiveMessage(GetConfigResponseMessage msg) {
        try {
            log.info(msg.toString());

            ServiceConfig config = new ServiceConfig();
            config.fromXml(msg.getConfigXml());

            final PathSet backupPathSet = config.serviceBackup.backup.backupPaths.pathSet.getValue();

            // use the config response to test updating the backup paths
            final File test1 = new File("c:/testuser/dirA");
            final File test2 = new File("c:/testuser/sample");

            // update the opposite so we see different results with each request
            if (backupPathSet.isSelected(test1)) {
                config.serviceBackup.backup.backupPaths.pathSet.clear();
                config.serviceBackup.backup.backupPaths.pathSet.addPath(new Path(test2.getPath(), false));
            } else {
                config.serviceBackup.backup.backupPaths.pathSet.clear();
                config.serviceBackup.backup.backupPaths.pathSet.addPath(new Path(test1.getPath(), true));
            }

            // The original response message is passed along with the edited config.
            uiClient.updateConfig(config, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void receiveMessage(GetRootPathsResponseMessage message) {
        log.info("BackupPaths: " + message.getRoots());
    }

    @Override
    public void receiveMessage(GetFreeSpaceResponseMessage message) {
    }

    /**
     * With the single argument "clean" it deletes every subdirectory of backups/ under the working
     * directory and leaves top-level files alone. With three arguments (mode, host, port) it
     * starts a client, where only the exact word "source" selects source mode. Any other argument
     * count just prints a message.
     */
    public static void main(String[] args) {
        try {
            if (args.length == 1 && "clean".equals(args[0])) {
                String base = "backups/";
                // listFiles returns null when backups/ does not exist; the loop then throws
                // NullPointerException, which the outer catch prints.
                final File[] children = new File(base).listFiles();
                for (final File child : children) {
                    if (child.isDirectory()) {
                        FileUtility.deleteAll(child);
                    }
                }
            } else if (args.length == 3) {
                boolean source = "source".equals(args[0]);
                String addr = args[1];
                // A non-numeric port throws NumberFormatException, which is caught and printed, so
                // no client starts.
                int port = Integer.parseInt(args[2]);

                // Logging is started at FINE before the app is created, so messages from the
                // connection are captured from the start.
                Format42.start(Level.FINE);

                TestApp app = new TestApp();

                app.start(source, new Location(addr, port));
            } else {
                System.out.println("INVALID ARGS!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void receiveMessage(RestoreStatsMessage message) {
        log.info("RestoreStats: " + message.getRestoreStats());
        getRestoreStats();
    }

    /**
     * Runs on its own thread so the one-second delay never blocks message handling; an interrupt
     * is only printed, and the request is still sent.
     */
    private void getBackupStats() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                uiClient.getBackupStats(sourceId);
            }
        }).start();
    }

    private void getRestoreStats() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                uiClient.getRestoreStats(sourceId, targetId);
            }
        }).start();
    }

    /**
     * Counts pause requests, incremented on the delayed thread only after the request has been
     * sent.
     */
    private int pauseCount = 0;

    /**
     * Waits 15 seconds (1000 * 15 ms) on a separate thread, then asks the service to pause the
     * backup with the given guid for 60000 ms.
     */
    private void pauseBackup(final long guid) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(1000 * 15);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                uiClient.pauseBackup(guid, 60000L);
                pauseCount++;
            }
        }).start();
    }

    /**
     * Requests backup summary stats every half second.
     */
    private class StatsSummaryWorker extends AWorker {

        /**
         * The name given to AWorker labels this worker.
         */
        public StatsSummaryWorker() {
            super("StatsSummaryWorker");
        }

        @Override
        protected void doWork() throws Exception {
            uiClient.getBackupStatsSummary();
            synchronized (this) {
                wait(500); // half second update
            }
        }

        @Override
        protected boolean handleException(Throwable t) {
            // always ignore and continue
            return true;
        }

    }

    @Override
    public void receiveMessage(UpdateLicenseMessage message) {
    }

    @Override
    public void receiveMessage(AlertListMessage message) {
    }

    @Override
    public void receiveMessage(ShutdownMessage message) {
        log.entering("TestApp", "receiveMessage");
        System.exit(0);
    }

    @Override
    public void receiveMessage(UsersMessage message) {
        log.info(message.toString());
    }

    @Override
    public void receiveMessage(RemoveFriendResponseMessage msg) {
        log.info(msg.toString());
    }

    @Override
    public void receiveMessage(SaveFriendResponseMessage msg) {
        log.info(msg.toString());
    }

    @Override
    public void receiveMessage(AccountResponseMessage msg) {
        log.info(msg.toString());
    }

    @Override
    public void receiveMessage(UpdateConfigResponseMessage msg) {
        log.info(msg.toString());
    }

    @Override
    public void receiveMessage(AddRestoreResponseMessage msg) {
        log.info(msg.toString());
    }

    @Override
    public void receiveMessage(PingResponseMessage msg) {
        log.info(msg.toString());
    }

    @Override
    public void receiveMessage(SaveDestinationResponseMessage msg) {
        log.info(msg.toString());
    }

    @Override
    public void receiveMessage(RestoreJobsResponseMessage msg) {
        log.info(msg.toString());
    }

    @Override
    public void receiveMessage(CopyJobResponseMessage msg) {
        log.info(msg.toString());
    }
}
