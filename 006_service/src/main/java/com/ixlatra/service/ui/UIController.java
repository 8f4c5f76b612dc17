/*
 * Connects the service's local user interfaces to the backup engine, the peer network and the
 * stored config and model, using the UI messaging server it extends. Incoming UI requests arrive
 * at overloaded receiveMessage methods, one per message type, with a catch-all for unhandled
 * messages. Each handler either answers from local state (config, model, backup controller, file
 * system) or forwards the request to the CPC peer, often through a UIRequestToCPCThread that
 * answers later. The public send methods push backup, restore, scan, peer, license and config
 * events to the UIs. The constructor registers the controller as observer of the alert,
 * social-network and restore-queue models, so their changes are pushed out through modelChanged.
 * Many handlers change the shared config, save it, and then send it to the UIs and the CPC.
 */
package com.ixlatra.service.ui;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.common.IComputer;
import com.ixlatra.common.SecurityKey;
import com.ixlatra.common.SourceManifestCopyJob;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.ixlatra.common.alert.MissingDataPassword;
import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.common.config.HelpNovice;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.ServiceUIConfig;
import com.ixlatra.common.config.UserConfig;
import com.ixlatra.common.cpc.message.CPCAccountMessage;
import com.ixlatra.common.cpc.message.CPCAddFriendDestinationRequestMessage;
import com.ixlatra.common.cpc.message.CPCDataPasswordRequestMessage;
import com.ixlatra.common.cpc.message.CPCEstablishNetworkRequestMessage;
import com.ixlatra.common.cpc.message.CPCPasswordSaltRequestMessage;
import com.ixlatra.common.cpc.message.CPCRemoveFriendMessage;
import com.ixlatra.common.cpc.message.CPCRequestMessage;
import com.ixlatra.common.cpc.message.CPCResetBackupCodeRequestMessage;
import com.ixlatra.common.cpc.message.CPCSaveChildComputerMessage;
import com.ixlatra.common.cpc.message.CPCSaveComputerMessage;
import com.ixlatra.common.cpc.message.CPCSaveFriendMessage;
import com.ixlatra.common.cpc.message.CPCWebLoginKeyRequestMessage;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.common.util.CPValidation;
import com.ixlatra.service.LorbeTecService;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.backup.BackupStatsSummary;
import com.ixlatra.service.backup.InvalidArchiveException;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.IModelObserver;
import com.ixlatra.service.model.Model;
import com.ixlatra.service.model.RestoreJobQueue;
import com.ixlatra.service.model.ServiceKeys;
import com.ixlatra.service.model.SocialNetworkModel;
import com.ixlatra.service.peer.UIRequestToCPCThread;
import com.ixlatra.service.ui.message.AccountMessage;
import com.ixlatra.service.ui.message.AccountResponseMessage;
import com.ixlatra.service.ui.message.ActionCompletedMessage;
import com.ixlatra.service.ui.message.AddFriendDestinationRequestMessage;
import com.ixlatra.service.ui.message.AddFriendDestinationResponseMessage;
import com.ixlatra.service.ui.message.AddRestoreMessage;
import com.ixlatra.service.ui.message.AddRestoreResponseMessage;
import com.ixlatra.service.ui.message.AlertCountMessage;
import com.ixlatra.service.ui.message.AlertListMessage;
import com.ixlatra.service.ui.message.AlertRemoveMessage;
import com.ixlatra.service.ui.message.AlertRequestMessage;
import com.ixlatra.service.ui.message.AttachArchiveRequestMessage;
import com.ixlatra.service.ui.message.AttachArchiveResponseMessage;
import com.ixlatra.service.ui.message.BackupCompletedMessage;
import com.ixlatra.service.ui.message.BackupStartedMessage;
import com.ixlatra.service.ui.message.BackupStatsMessage;
import com.ixlatra.service.ui.message.BackupStatsSummaryMessage;
import com.ixlatra.service.ui.message.BackupStoppedMessage;
import com.ixlatra.service.ui.message.ChangePasswordMessage;
import com.ixlatra.service.ui.message.ChangePasswordResultMessage;
import com.ixlatra.service.ui.message.CommandMessage;
import com.ixlatra.service.ui.message.ComputerConnectRequestMessage;
import com.ixlatra.service.ui.message.ComputerConnectedMessage;
import com.ixlatra.service.ui.message.ComputerDisconnectedMessage;
import com.ixlatra.service.ui.message.ComputerUnauthorizedMessage;
import com.ixlatra.service.ui.message.ComputersMessage;
import com.ixlatra.service.ui.message.ControlRestoreMessage;
import com.ixlatra.service.ui.message.CopyJobCancelRequestMessage;
import com.ixlatra.service.ui.message.CopyJobRequestMessage;
import com.ixlatra.service.ui.message.CopyJobResponseMessage;
import com.ixlatra.service.ui.message.CreateFolderArchiveRequestMessage;
import com.ixlatra.service.ui.message.CreateFolderArchiveResponseMessage;
import com.ixlatra.service.ui.message.DataPasswordRequestMessage;
import com.ixlatra.service.ui.message.DataPasswordResponseMessage;
import com.ixlatra.service.ui.message.DeleteArchiveRequestMessage;
import com.ixlatra.service.ui.message.ExitingMessage;
import com.ixlatra.service.ui.message.FindArchiveRequestMessage;
import com.ixlatra.service.ui.message.FindArchiveResponseMessage;
import com.ixlatra.service.ui.message.GetAllVersionsMessage;
import com.ixlatra.service.ui.message.GetAllVersionsResultMessage;
import com.ixlatra.service.ui.message.GetBackupStatsMessage;
import com.ixlatra.service.ui.message.GetBackupStatsSummaryMessage;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsMessage;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsResultMessage;
import com.ixlatra.service.ui.message.GetChildrenPathsMessage;
import com.ixlatra.service.ui.message.GetChildrenPathsResultMessage;
import com.ixlatra.service.ui.message.GetComputersMessage;
import com.ixlatra.service.ui.message.GetConfigRequestMessage;
import com.ixlatra.service.ui.message.GetConfigResponseMessage;
import com.ixlatra.service.ui.message.GetFileContentsMessage;
import com.ixlatra.service.ui.message.GetFileContentsResultMessage;
import com.ixlatra.service.ui.message.GetFreeSpaceMessage;
import com.ixlatra.service.ui.message.GetFreeSpaceResponseMessage;
import com.ixlatra.service.ui.message.GetHistoryLogMessage;
import com.ixlatra.service.ui.message.GetHistoryLogResponseMessage;
import com.ixlatra.service.ui.message.GetRestoreStatsMessage;
import com.ixlatra.service.ui.message.GetRootPathsMessage;
import com.ixlatra.service.ui.message.GetRootPathsResponseMessage;
import com.ixlatra.service.ui.message.GetScanStatsMessage;
import com.ixlatra.service.ui.message.GetSourceBackupStatsMessage;
import com.ixlatra.service.ui.message.IServiceMessage;
import com.ixlatra.service.ui.message.ITrayMessage;
import com.ixlatra.service.ui.message.LoadRemotePathRequestMessage;
import com.ixlatra.service.ui.message.LoadRemotePathResponseMessage;
import com.ixlatra.service.ui.message.LoginRequestMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.ixlatra.service.ui.message.MoveJobRequestMessage;
import com.ixlatra.service.ui.message.PasswordSaltRequestMessage;
import com.ixlatra.service.ui.message.PasswordSaltResponseMessage;
import com.ixlatra.service.ui.message.PauseBackupMessage;
import com.ixlatra.service.ui.message.PauseSystemMessage;
import com.ixlatra.service.ui.message.PingRequestMessage;
import com.ixlatra.service.ui.message.PingResponseMessage;
import com.ixlatra.service.ui.message.RemoveFriendMessage;
import com.ixlatra.service.ui.message.ResetBackupCodeRequestMessage;
import com.ixlatra.service.ui.message.ResetBackupCodeResponseMessage;
import com.ixlatra.service.ui.message.RestoreJobsRequestMessage;
import com.ixlatra.service.ui.message.RestoreJobsResponseMessage;
import com.ixlatra.service.ui.message.RestoreStartedMessage;
import com.ixlatra.service.ui.message.RestoreStatsMessage;
import com.ixlatra.service.ui.message.RestoreStoppedMessage;
import com.ixlatra.service.ui.message.ResumeSystemMessage;
import com.ixlatra.service.ui.message.SaveDestinationMessage;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.ixlatra.service.ui.message.SaveFriendMessage;
import com.ixlatra.service.ui.message.SaveFriendResponseMessage;
import com.ixlatra.service.ui.message.ScanStartedMessage;
import com.ixlatra.service.ui.message.ScanStatsMessage;
import com.ixlatra.service.ui.message.ScanStoppedMessage;
import com.ixlatra.service.ui.message.SearchFileVersionsMessage;
import com.ixlatra.service.ui.message.SearchFileVersionsResultMessage;
import com.ixlatra.service.ui.message.ShutdownMessage;
import com.ixlatra.service.ui.message.SourceBackupStatsMessage;
import com.ixlatra.service.ui.message.StatusQueryMessage;
import com.ixlatra.service.ui.message.StatusResponseMessage;
import com.ixlatra.service.ui.message.StatusTrayMessage;
import com.ixlatra.service.ui.message.StopServiceMessage;
import com.ixlatra.service.ui.message.TargetComputerUsagesMessage;
import com.ixlatra.service.ui.message.TestRepeatMessage;
import com.ixlatra.service.ui.message.TrayPopupMessage;
import com.ixlatra.service.ui.message.UpdateConfigRequestMessage;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.ixlatra.service.ui.message.UpdateLicenseMessage;
import com.ixlatra.service.ui.message.UpgradingMessage;
import com.ixlatra.service.ui.message.UseDataPasswordRequestMessage;
import com.ixlatra.service.ui.message.UseDataPasswordResponseMessage;
import com.ixlatra.service.ui.message.UsersMessage;
import com.ixlatra.service.ui.message.VerifyGuestDataPasswordRequestMessage;
import com.ixlatra.service.ui.message.VerifyGuestDataPasswordResponseMessage;
import com.ixlatra.service.ui.message.WebLoginKeyRequestMessage;
import com.ixlatra.service.ui.message.WebLoginKeyResponseMessage;
import com.ixlatra.service.upgrade.UpgradeSupport;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupSource;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.BackupTarget;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.FileVersionSet;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.config.ConfigProperties;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.StringHasher;
import com.renrilin.exception.DebugException;
import com.renrilin.io.CopyJob;
import com.renrilin.io.FileUtility;
import com.renrilin.io.WriteAccessTest;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.messaging.ui.IServerReceiver;
import com.renrilin.messaging.ui.UIServer;
import com.renrilin.messaging.ui.UISession;
import com.renrilin.os.DiskSpace;
import com.renrilin.os.RootPaths;
import com.renrilin.os.Volume;
import com.renrilin.os.file.MacRootRemotePath;
import com.renrilin.os.file.RemotePath;
import com.renrilin.peer.RemotePeer;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.renrilin.utils.UniqueId;
import com.renrilin.validation.rules.EmailRule;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Takes session handling from UIServer, receives decoded UI messages as IServerReceiver, and gets
 * model-change callbacks as IModelObserver.
 */
public class UIController extends UIServer implements IServerReceiver, IModelObserver {

    private final static Logger log = Logger.getLogger(UIController.class.getName());

    /**
     * The running service. Every handler reads or changes config, model, peer network and backup
     * state through it, so the controller keeps no backup state of its own.
     */
    private final LorbeTecService app;

    /**
     * Stays null when the connect-check delay is zero or negative. Otherwise it runs on a daemon
     * thread, so it never keeps the JVM alive at exit.
     */
    private final Timer uiCheckTimer;

    /**
     * Created once per controller and exposed through getLoginMonitor. No method in this class
     * writes to it.
     */
    private final LoginMonitor loginMonitor = new LoginMonitor();

    /**
     * @return the monitor of wrong passwords given by the UIs
     */
    public LoginMonitor getLoginMonitor() {
        return loginMonitor;
    }

    /**
     * Delegates with a null message provider, which leaves that choice to the UIServer superclass.
     */
    public UIController(LorbeTecService app, ILocation location) {
        this(app, null, location);
    }

    /**
     * The app's model must already be loaded, because the alert, social and restore-queue models
     * are read here to add the observer. Their later changes then reach modelChanged.
     */
    public UIController(LorbeTecService app, IMessageProvider provider, ILocation location) {
        super(provider, null, location);
        this.app = app;

        // Be aware of changes to the alerts
        this.app.getModel().getAlerts().addObserver(this);
        // Be Aware of changes to the social network model
        this.app.getModel().getSocial().addObserver(this);
        // Be aware of changes to the restore jobs queue
        this.app.getModel().getRestoreQueue().addObserver(this);

        // UI Connectivity Timer
        long delay = this.app.getConfig().serviceUI.connectCheck.getValue();
        // The same configured value is used as the first delay and as the period, in the
        // milliseconds java.util.Timer expects. For example, 30000 runs the check 30 s after
        // construction and every 30 s after that.
        if (delay > 0) {
            this.uiCheckTimer = new Timer("UIConnectCheck", true);
            this.uiCheckTimer.schedule(new UIConnectCheckTimerTask(location), delay, delay);
        } else {
            this.uiCheckTimer = null;
        }
    }

    /**
     * Gives user-initiated requests a fixed log prefix. The matching response logger is public so
     * that other classes can log responses in the same form.
     */
    private static void logUserActionRequest(Message msg) {
        log.info("UserActionRequest: " + msg);
    }

    public static void logUserActionResponse(Message msg) {
        log.info("UserActionResponse: " + msg);
    }

    @Override
    public void start() throws IOException {
        // The listening message is logged only after super.start returns, because an IOException
        // from binding propagates first.
        super.start();
        log.info("Interface LISTENING on " + getLocation().getFullAddress());
    }

    @Override
    public void stop() {
        // The shutdown notice goes out while sessions are still open. The 250 ms pause gives it
        // time to be written before super.stop closes them, and an interrupt only cuts the pause
        // short.
        sendBroadcast(new ShutdownMessage());
        try {
            Thread.sleep(250);
        } catch (InterruptedException ie) {
            // ignore, shutting down anyway
        }

        super.stop();
        log.info("Interface is no longer LISTENING on " + getLocation().getFullAddress());
    }

    @Override
    protected void inboundSessionCreated(Session session) {
        // Adds only a log line naming the new session to the superclass behaviour.
        super.inboundSessionCreated(session);
        log.info("UISession Created - " + session.getSessionId());
    }

    @Override
    protected void sessionEnded(Session session) {
        // Logs the session length, worked out from the session's start time, and then runs the
        // "auto.idle" command through the service each time any UI session ends.
        super.sessionEnded(session);
        long dur = Time.getNowInMillis() - session.getStartedTime();
        log.info("UISession Ended after " + Time.getElapsedTimeString(dur) + " - " + session.getSessionId());
        app.runCommand("auto.idle");
    }

    /**
     * Casts the service's backup object to BackupController. Another implementation would make
     * every handler that calls this throw ClassCastException.
     */
    private BackupController getBackupController() {
        return (BackupController) app.getBackup();
    }

    /*
     * BackupEntity
     */
    public void sendBackupStarted(BackupEntity backupSession) {
        // Backup lifecycle events are broadcast to all sessions with the source id, the target id
        // and whether the entity is a backup target, so each UI can tell which pairing changed.
        sendBroadcast(new BackupStartedMessage(backupSession.getSourceId(), backupSession.getTargetId(), backupSession
                .isBackupTarget()));
    }

    public void sendBackupStopped(BackupEntity backupSession) {
        // Same payload as the start event, with the stopped message type.
        sendBroadcast(new BackupStoppedMessage(backupSession.getSourceId(), backupSession.getTargetId(), backupSession
                .isBackupTarget()));
    }

    public void sendBackupCompleted(BackupEntity backupSession) {
        // Same payload as the start event, with the completed message type.
        sendBroadcast(new BackupCompletedMessage(backupSession.getSourceId(), backupSession.getTargetId(), backupSession
                .isBackupTarget()));
    }

    public void sendRestoreStarted(BackupEntity backupSession) {
        // The restore start carries the same id pair and target flag as the backup events.
        sendBroadcast(new RestoreStartedMessage(backupSession.getSourceId(), backupSession.getTargetId(), backupSession
                .isBackupTarget()));
    }

    public void sendRestoreStopped(BackupEntity backupSession, RestoreStats restoreStats, RestoreJob job) {
        // Unlike the other lifecycle events, this one leaves out the target flag and instead
        // carries the final restore statistics and the job.
        sendBroadcast(new RestoreStoppedMessage(backupSession.getSourceId(), backupSession.getTargetId(), restoreStats,
                job));
    }

    /*
     * P2P Messages
     */
    public void sendComputerConnected(long uid) {
        // Peer connection events are keyed by the other computer's guid.
        sendBroadcast(new ComputerConnectedMessage(uid));
    }

    public void sendComputerDisconnected(long uid, IComputer.DisconnectedCode disconnectedCode, long nextRetryTime) {
        // The disconnect code and the next retry time are passed on unchanged, so UIs can show why
        // the computer dropped and when the next reconnect attempt is due.
        sendBroadcast(new ComputerDisconnectedMessage(uid, disconnectedCode, nextRetryTime));
    }

    public void sendComputerUnauthorized(long uid) {
        // Sent when a peer connection is refused as unauthorized, keyed by guid.
        sendBroadcast(new ComputerUnauthorizedMessage(uid));
    }

    /*
     * ScanTask
     */
    public void sendScanStarted() {
        // Scan start and stop carry no payload. UIs ask for details with GetScanStatsMessage.
        sendBroadcast(new ScanStartedMessage());
    }

    public void sendScanStopped() {
        sendBroadcast(new ScanStoppedMessage());
    }

    public void sendBackupStatsSummary() {
        // The summary is built only when isSession() returns true, so the work is skipped
        // otherwise.
        if (isSession()) {
            BackupStatsSummary bss = app.getBackupController().getBackupStatsSummary();
            sendBroadcast(new BackupStatsSummaryMessage(bss));
        }
    }

    public void sendActionCompleted(Class actionType) {
        // The argument is the request's class, so a UI can match the completion to the request it
        // sent. GetComputersMessage uses this after sending the social data.
        sendBroadcast(new ActionCompletedMessage(actionType));
    }

    /*
     * Message Receivers
     */
    public void receiveMessage(Message message) {
        // Catch-all for message types without their own overload. It only logs a warning and sends
        // no reply, so a UI waiting on such a message never gets an answer.
        log.warning("ServerMessageReceiver: unhandled message=" + message);
    }

    /**
     * Resume the Service.
     * 
     */
    public void receiveMessage(ResumeSystemMessage message) {
        logEntering(message);
        logUserActionRequest(message);

        // Resumes the whole backup controller, with no reply to the UI.
        getBackupController().resume();
    }

    /**
     * Pause the Service.
     * 
     */
    public void receiveMessage(PauseSystemMessage message) {
        logEntering(message);
        logUserActionRequest(message);

        // Converts minutes to milliseconds. The long literals make the product long even when the
        // minutes value is an int, so long pauses don't overflow. For example, 90 minutes gives 90
        // * 60 * 1000 = 5,400,000 ms.
        long durationInMillis = message.getMinutes() * 60L * 1000L;
        getBackupController().pause(durationInMillis);
    }

    public void receiveMessage(PauseBackupMessage message) {
        logEntering(message);
        logUserActionRequest(message);

        // Pauses or resumes one backup target named by guid, and takes the resume time from the
        // UI. An unknown guid is ignored and gets no reply.
        long guid = message.getGuid();
        BackupTarget target = getBackupController().getBackupTarget(guid);
        if (target != null) {
            long resumeTime = message.getResumeTime();
            BackupStats stats = target.getStats();
            // The new resume time is stored before isPaused() is asked, so the pause check sees
            // the value the UI just sent.
            stats.setResumeTime(resumeTime);
            // Clears any requested target first, so a target being paused does not stay marked as
            // requested.
            getBackupController().setRequestedBackupTarget(null);
            if (stats.isPaused()) {
                // While paused, the running backup for this target is stopped with the PAUSED
                // code.
                target.stopBackup(BackupStopCode.PAUSED);
            } else {
                // When not paused, this target becomes the requested one and scheduled files are
                // flushed with a 30000L argument, so its backup can go ahead straight away.
                getBackupController().setRequestedBackupTarget(guid);
                getBackupController().getBackupPathsManager().flushScheduledFiles(30000L);
            }
            // Wakes the backup controller so it acts on the change now instead of on its next
            // cycle.
            getBackupController().wakeup();
            ComputerConfig cc = app.getConfig().socialNetwork.computerConfigs.get(guid);
            // Saves the resume time in this computer's ComputerConfig and then saves the config,
            // so the pause setting outlives a restart.
            cc.resumeTime.setValue(resumeTime);
            app.saveConfig();
            // Send the update directly
            BackupStatsMessage response = new BackupStatsMessage(stats);
            // Answers only the requesting session with the updated stats, not every UI.
            sendResponse(message, response);
        }
    }

    /**
     * Get File Information
     * 
     */
    public void receiveMessage(GetRootPathsMessage message) {
        logUserActionRequest(message);

        // The reply lists the roots in the order of the TreeMap's keys.
        Map<String, RemotePath> rootPaths = getRootPaths();
        GetRootPathsResponseMessage response = new GetRootPathsResponseMessage(rootPaths.values());
        logUserActionResponse(response);
        sendResponse(message, response);
    }

    public Map<String, RemotePath> getRootPaths() {
        // Holds mounted volumes (exists=true) together with roots of configured backup paths that
        // are not mounted now (exists=false), keyed by compare path so each root appears once and
        // in sorted order.
        Map<String, RemotePath> rootPaths = new TreeMap<String, RemotePath>();
        {
            List<Volume> rootFiles = RootPaths.getRootFiles();
            // On Macintosh a root is wrapped as MacRootRemotePath with the volume's name.
            // Elsewhere the volume's absolute root directory is used as a directory RemotePath.
            boolean isMac = SystemProperties.isOs(Os.Macintosh);
            for (Volume rootFile : rootFiles) {
                RemotePath path;
                if (isMac) {
                    path = new MacRootRemotePath(rootFile.getName(), rootFile.getRootDir());
                } else {
                    path = new RemotePath(rootFile.getRootDir().getAbsolutePath(), true);
                }
                path.setExists(true);
                rootPaths.put(path.getComparePath(), path);
            }
        }
        {
            String root;
            // The second pass makes sure a drive that holds selected backup paths still shows up
            // after it is unplugged.
            PathSet backupPaths = app.getConfig().serviceBackup.backup.backupPaths.pathSet.getValue();
            // The configured path set must not be null. Without assertions enabled, a null set
            // fails with NullPointerException on the next call instead.
            assert backupPaths != null;
            Collection<Path> paths = backupPaths.getTopLevelPaths();
            for (Path p : paths) {
                root = getRoot(p.getComparePath());
                // A mounted volume already stored under the same key wins, so only missing roots
                // are added as non-existing. For example, "/Volumes/Ext/docs/" with Ext unmounted
                // adds "/Volumes/Ext/".
                if (!rootPaths.containsKey(root)) {
                    RemotePath path = new RemotePath(root, true);
                    path.setExists(false);
                    rootPaths.put(root, path);
                }
            }
        }
        return rootPaths;
    }

    private static String getRoot(String fullPath) {
        String root;
        // Returns null for a null or empty path.
        if (!LangUtils.hasValue(fullPath)) {
            return null;
        }

        // A path under /volumes/ (in any letter case) maps to its volume folder. For
        // "/Volumes/Backup/a.jpg" the next '/' after index 9 is at 15, so the root is
        // "/Volumes/Backup/", in the path's own casing.
        if (fullPath.toLowerCase().startsWith("/volumes/")) {
            int index = fullPath.indexOf('/', "/volumes/".length());
            // A /volumes/ path with no further '/' (for example "/Volumes/Foo") falls through and
            // gets the first-slash root "/".
            if (index > 0) {
                root = fullPath.substring(0, index + 1);
                return root;
            }
        }
        // Other paths keep everything up to and including the first '/'. "C:/Users/x" gives "C:/"
        // and "/home/x" gives "/".
        int index = fullPath.indexOf('/');
        // A path without any '/' gives index -1. With assertions off, substring(0, 0) then returns
        // the empty string.
        assert index >= 0;
        root = fullPath.substring(0, index + 1);
        return root;
    }

    public void receiveMessage(GetChildrenPathsMessage message) {
        logEntering(message);
        logUserActionRequest(message);

        Path parent = message.getParentPath();
        assert parent != null;
        // Children come back in HashMap order, so the UI gets no fixed order.
        Map<String, RemotePath> childrenPaths = getChildrenPaths(parent);
        sendResponse(message, new GetChildrenPathsResultMessage(childrenPaths.values()));
    }

    public Map<String, RemotePath> getChildrenPaths(Path parent) {
        // Merges the parent's real children (exists=true) with selected backup paths under the
        // parent that are gone from disk (exists=false). A null parent gives an empty map.
        Map<String, RemotePath> childrenPaths = new HashMap<String, RemotePath>();
        if (parent == null) {
            log.warning("UIController.getChildrenPaths(): null parent received");
            return childrenPaths;
        }
        {
            // getSafePath supplies the form handed to java.io.File. The directory is listed only
            // if it exists and is readable.
            File file = new File(parent.getSafePath());
            if (file.exists() && file.canRead()) {
                assert file != null;
                assert file.isDirectory();

                // File.listFiles returns null when the path is not a directory or cannot be read,
                // so null is treated as "no children".
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        RemotePath childPath = new RemotePath(child);
                        childPath.setExists(true);
                        childrenPaths.put(childPath.getComparePath(), childPath);
                    }
                }
            }
        }
        {
            // Add selected backup paths that no longer exist on disk
            PathSet backupPaths = app.getConfig().serviceBackup.backup.backupPaths.pathSet.getValue();
            assert backupPaths != null;
            // Missing selections are searched for only when the parent lies above part of the
            // backup path set.
            if (backupPaths.isParentOfPathSet(parent.getComparePath(), true)) {
                Collection<Path> paths = backupPaths.getAllSelectedPaths();
                for (Path p : paths) {
                    // Walks each selected path up through its ancestors until it reaches the one
                    // whose parent is the requested folder. For parent "/data/" and selection
                    // "/data/old/r.txt", the walk passes r.txt and stops at "/data/old/".
                    Path currentPath = p;
                    while (currentPath != null) {
                        if (parent.getComparePath().equals(currentPath.getParentPath())) {
                            // Looks for the key both with and without a trailing slash, so an
                            // entry already listed in either form is not added twice.
                            if (!childrenPaths.containsKey(currentPath.getComparePath())
                                    && !childrenPaths.containsKey(currentPath.getComparePath() + "/")) {
                                RemotePath remotePath = new RemotePath(currentPath.getComparePath(), currentPath.isDirectory());
                                remotePath.setExists(false);
                                childrenPaths.put(remotePath.getComparePath(), remotePath);
                            }
                            // Only the first matching ancestor is needed for each selected path,
                            // so the ancestor walk stops here.
                            break; // inner loop
                        }
                        // Moves to the parent as a directory Path. The walk ends once the parent
                        // path is empty.
                        if (LangUtils.hasValue(currentPath.getParentPath())) {
                            currentPath = new Path(currentPath.getParentPath(), true);
                        } else {
                            currentPath = null;
                        }
                    }
                }
            }
        }
        return childrenPaths;
    }

    //
    // UI =====> Server
    //

    public void receiveMessage(GetChildrenFileVersionsMessage message) {
        logEntering(message);
        logUserActionRequest(message);
        // If the query's target is this computer, the archive is stored locally and the source
        // answers right away. Otherwise the request goes to the remote BackupTarget and this
        // branch sends no reply. Results are broadcast with the query data so UIs can match them.
        BackupController bc = getBackupController();
        BackupQueryData backupQueryData = message.getBackupQueryData();
        try {
            if (backupQueryData.getTargetId() == app.getGuid()) {
                BackupSource source = bc.getBackupSource(backupQueryData.getBackupId());
                if (source != null) {
                    // First get a restore cipher.
                    Blowfish128 cipher = bc.getCipher128(source.getSourceId(), message.getDataPassword());
                    SecureFileVersionSet set = source.getChildrenFileVersions(backupQueryData);
                    FileVersionSet fileVersionSet = set.toFileVersionSet(cipher);
                    sendChildrenFileVersions(backupQueryData, fileVersionSet);
                } else {
                    log.severe("No source! - " + backupQueryData);
                }
            } else {
                BackupTarget target = bc.getBackupTarget(backupQueryData.getTargetId());
                if (target != null) {
                    target.getChildrenFileVersions(backupQueryData);
                } else {
                    log.severe("No target! - " + backupQueryData);
                }
            }
        } catch (IOException e) {
            log.log(Level.WARNING, "Exception getting children file versions - backupQueryData=" + backupQueryData, e);
        }
    }

    //
    // Source =====> UIController
    //

    public void sendChildrenFileVersions(BackupQueryData backupQueryData, FileVersionSet fileVersionSet) {
        log.entering("UIController", "sendChildrenFileVersions", fileVersionSet);
        // Broadcasts rather than answering one session, so every UI gets the result along with the
        // query that produced it.
        sendBroadcast(new GetChildrenFileVersionsResultMessage(backupQueryData, fileVersionSet));
    }

    public void receiveMessage(SearchFileVersionsMessage message) {
        logEntering(message);
        logUserActionRequest(message);

        // Same local-or-remote routing as the children listing. The local branch searches with the
        // cipher built from the data password, while the remote branch passes only the regex.
        BackupController bc = getBackupController();
        BackupQueryData backupQueryData = message.getBackupQueryData();
        String searchRegex = message.getSearchRegex();

        try {
            if (backupQueryData.getTargetId() == app.getGuid()) {
                BackupSource source = bc.getBackupSource(backupQueryData.getBackupId());
                if (source != null) {
                    // First get a restore cipher.
                    Blowfish128 cipher = bc.getCipher128(source.getSourceId(), message.getDataPassword());
                    // The regex is applied inside the source's search together with the cipher.
                    FileVersionSet fileVersionSet = source.searchFileVersions(backupQueryData, searchRegex, cipher);
                    sendSearchFileVersions(backupQueryData, fileVersionSet);
                } else {
                    log.severe("No source! - " + backupQueryData);
                }
            } else {
                BackupTarget target = bc.getBackupTarget(backupQueryData.getTargetId());
                if (target != null) {
                    target.searchFileVersions(backupQueryData, searchRegex);
                } else {
                    log.severe("No target! - " + backupQueryData);
                }
            }
        } catch (IOException e) {
            // IOException is logged with both the regex and the query, and no reply is sent.
            log.log(Level.WARNING, "Exception searching file versions - searchRegex=" + searchRegex
                    + ", backupQueryData=" + backupQueryData, e);
        }
    }

    //
    // Source =====> UIController
    //

    public void sendSearchFileVersions(BackupQueryData backupQueryData, FileVersionSet fileVersionSet) {
        log.entering("UIController", "sendSearchFileVersions", fileVersionSet);
        // Broadcast to all sessions with the query data so the requester can pick it out.
        sendBroadcast(new SearchFileVersionsResultMessage(backupQueryData, fileVersionSet));
    }

    //
    // UI =====> Server
    //
    public void receiveMessage(GetAllVersionsMessage message) {
        logEntering(message);
        logUserActionRequest(message);

        // Same routing as the other queries. Version sets are returned without building a cipher.
        BackupController bc = getBackupController();
        BackupQueryData backupQueryData = message.getBackupQueryData();

        try {
            if (backupQueryData.getTargetId() == app.getGuid()) {
                BackupSource source = bc.getBackupSource(backupQueryData.getBackupId());
                if (source != null) {
                    VersionSet set = source.getAllVersions(backupQueryData);
                    sendAllVersions(backupQueryData, set);
                } else {
                    log.severe("No source! - " + backupQueryData);
                }
            } else {
                BackupTarget target = bc.getBackupTarget(backupQueryData.getTargetId());
                if (target != null) {
                    target.getAllVersions(backupQueryData);
                } else {
                    log.severe("No target! - " + backupQueryData);
                }
            }
        } catch (IOException e) {
            log.log(Level.WARNING, "Exception getting all versions - backupQueryData=" + backupQueryData, e);
        }
    }

    //
    // Source =====> UIController
    //

    public void sendAllVersions(BackupQueryData backupQueryData, VersionSet versionSet) {
        log.entering("UIController", "sendAllVersions", versionSet);
        // Result broadcast to all sessions along with its query.
        sendBroadcast(new GetAllVersionsResultMessage(backupQueryData, versionSet));
    }

    //
    // UI =====> Server
    //

    public void receiveMessage(GetFileContentsMessage message) {
        logEntering(message);
        logUserActionRequest(message);

        // Same local-or-remote routing. Local contents are broadcast straight away, while a remote
        // request only sends the query to the target.
        BackupController bc = getBackupController();
        BackupQueryData backupQueryData = message.getBackupQueryData();
        try {
            if (backupQueryData.getTargetId() == app.getGuid()) {
                BackupSource source = bc.getBackupSource(backupQueryData.getBackupId());
                if (source != null) {
                    FileContents contents = source.getFileContents(backupQueryData);
                    sendFileContents(backupQueryData, contents);
                } else {
                    log.severe("No source! - " + backupQueryData);
                }
            } else {
                BackupTarget target = bc.getBackupTarget(backupQueryData.getTargetId());
                if (target != null) {
                    target.getFileContents(backupQueryData);
                } else {
                    log.severe("No target! - " + backupQueryData);
                }
            }
        } catch (IOException e) {
            log.log(Level.WARNING, "Exception getting file contents - e=" + e, e);
        }
    }

    //
    // Source =====> UIController
    //

    public void sendFileContents(BackupQueryData backupQueryData, FileContents contents) {
        log.entering("UIController", "sendFileContents", contents);
        // Broadcast with the query data, like the other query results.
        sendBroadcast(new GetFileContentsResultMessage(backupQueryData, contents));
    }

    /**
     * Client is starting, get the status.
     * 
     */
    public void receiveMessage(StatusQueryMessage message) {
        logEntering(message);
        logUserActionRequest(message);

        // Runs when a UI client starts. The authority location is read first because both
        // auto-register and the status reply use it.
        AuthorityLocation authLocation = app.getConfig().servicePeer.authority.getValue();

        // Stores the client's app code on the session. The exit handler later reads it back to
        // decide whether the "CPD" app has exited.
        message.getSession().put(UISession.Property.APP_CODE, message.getAppCode());
        // A "CPD" client clears the new-alert flag, and the model is saved so the flag stays
        // cleared.
        if ("CPD".equals(message.getAppCode())) {
            app.getModel().getAlerts().clearNewAlert();
            app.getModel().save();
        }
        // The config is saved only when the user home reported by the client changed what the
        // service had stored.
        boolean saveConfig = app.storeUserHome(message.getUserHome());
        if (saveConfig) {
            app.getConfig().save();
        }
        // With auto-register on, the machine user name may replace the authority user name. When
        // it does, config and model are both saved with the new email before auto-registering.
        if (app.getPeer().isAutoRegister()) {
            boolean changed = authLocation.useMachineUsername(message.getUserName());
            if (changed) {
                app.getConfig().save();
                app.getModel().getSocial().getMyUser().setEmail(authLocation.getUsername());
                app.getModel().save();
            }
            log.info("AutoRegister at CPD launch...");
            app.getPeer().autoRegister();
        }

        // The reply depends on the message type stored on the session. With none stored, only a
        // warning is logged and no reply is sent.
        Class cl = (Class) message.getSession().get(UISession.Property.MESSAGE_TYPE_KEY);
        if (cl != null) {
            if (cl.isAssignableFrom(IServiceMessage.class)) {
                ServiceConfig conf = app.getConfig();
                // Gathers everything the full client needs at start: user, authority,
                // channel-partner flag, upgrade state, license data, locale and website host.
                boolean channelPartner = conf.channelPartner.getValue();
                String password = null;
                boolean autoLogin = conf.serviceUI.autoLogin.getValue();
                boolean loginDeferred = app.getModel().isLoginDeferred();
                // The stored auto-login hash is sent only when auto-login is on and login is not
                // deferred. Otherwise the password field stays null.
                if (autoLogin && !loginDeferred) {
                    password = conf.serviceUI.autoLoginPasswordHash.getValue();
                }
                User user = app.getModel().getSocial().getMyUser();
                UpdateLicenseMessage licMsg = buildLicenseMessage(false);
                StatusResponseMessage response = new StatusResponseMessage(user, authLocation, channelPartner,
                        app.isUpgrading(), password, licMsg, conf.serviceUI.getLocale().toString(),
                        conf.servicePeer.centralConfig.websiteHost.getValue());
                sendResponse(message, response);
                logUserActionResponse(response);
            } else if (cl.isAssignableFrom(ITrayMessage.class)) {
                // Tray clients get only the authorized and upgrading flags.
                StatusTrayMessage response = new StatusTrayMessage(app.getModel().isAuthorized(), app.isUpgrading());
                sendResponse(message, response);
            } else {
                log.log(Level.WARNING, "Unknown message type, " + cl.getName());
            }
        } else {
            log.log(Level.WARNING, "No message type set.");
        }
    }

    public void receiveMessage(AddRestoreMessage message) {
        logEntering(message);
        logUserActionRequest(message);
        // Checks a requested restore before queuing it. The reply goes out through sendMessage on
        // every path.
        AddRestoreResponseMessage response = new AddRestoreResponseMessage();
        try {
            RestoreJob job = message.getJob();
            long freeSpace = 0;
            // Checks run only when a restore path is given. An empty path skips them and the job
            // is queued unchecked.
            if (LangUtils.hasValue(job.getRestorePath())) {
                File location = new File(job.getRestorePath());
                // A location that is not writable, or a failed write test, gives 13001. Free space
                // below the bytes to restore gives 13000, for example 5 GB to restore with 3 GB
                // free.
                if (location.canWrite()) {
                    long bytes = job.getNumBytesToRestore();
                    freeSpace = DiskSpace.getFreeSpace(location);
                    if (freeSpace >= bytes) {
                        try {
                            // The write test catches a writable-looking folder that still rejects
                            // files. Any Throwable from it counts as 13001.
                            WriteAccessTest writeTest = new WriteAccessTest(location.getAbsolutePath());
                            writeTest.performTest();
                        } catch (Throwable e) {
                            response.addError(13001);
                        }
                    } else {
                        response.addError(13000);
                    }
                } else {
                    response.addError(13001);
                }
            }

            // The job is added to the backup controller only when no error was recorded.
            if (response.isSuccess()) {
                getBackupController().addRestore(job);
            }
        } catch (Throwable e) {
            // Any other failure, including a failure while queuing, is logged and reported as
            // 3002.
            log.log(Level.WARNING, "Unable to start restore. " + e.getMessage(), e);
            response.addError(3002);
        }
        sendMessage(message, response);
        logUserActionResponse(response);
    }

    public void receiveMessage(ControlRestoreMessage message) {
        logEntering(message);
        logUserActionRequest(message);

        // Starts, stops or removes a queued restore by id, with no reply. Any other action only
        // trips the assert, which is silent unless assertions are enabled.
        if (message.getAction().equals(ControlRestoreMessage.Action.REMOVE)) {
            app.getBackupController().removeRestore(message.getRestoreId());
        } else if (message.getAction().equals(ControlRestoreMessage.Action.START)) {
            app.getBackupController().startRestore(message.getRestoreId());
        } else if (message.getAction().equals(ControlRestoreMessage.Action.STOP)) {
            app.getBackupController().stopRestore(message.getRestoreId());
        } else {
            assert false;
        }
    }

    public void receiveMessage(GetComputersMessage message) {
        logEntering(message);
        // Sends the social data to the requester first and then broadcasts the completion, so the
        // completion reaches UIs after the data.
        sendSocial(message);
        sendActionCompleted(message.getClass());
    }

    private void sendSocial(IMessage request) {
        // User
        SocialNetworkModel social = app.getModel().getSocial();
        List<User> users = social.getUsers();
        // Uses user id 0 when the model has no own user yet.
        int userId = social.getMyUser() != null ? social.getMyUser().getUserId() : 0;
        UsersMessage response = new UsersMessage(userId, users);
        sendMessage(request, response);

        // Computers
        List<Computer> computers = social.getComputers();
        // Sets the peer network's cached connected time, disconnect code and next retry time on
        // each computer before sending, so UIs see live connection state and not only stored data.
        for (Computer c : computers) {
            // Update with the cached connectedTime from the P2P PeerNetwork
            long connectedTimeInMillis = app.getPeer().getConnectedTimeInMillis(c.getGuid());
            c.setConnectedTimeInMillis(connectedTimeInMillis);
            IComputer.DisconnectedCode disconnected = app.getPeer().getDisconnectedCode(c.getGuid());
            c.setDisconnectedCode(disconnected);
            c.setReconnectTime(app.getPeer().getNextRetryTime(c.getGuid()));
        }
        // Computers are sent after users so the UI already knows the owners when the computer list
        // arrives.
        ComputersMessage response1 = new ComputersMessage(computers, true);
        sendMessage(request, response1);

        // Notify the UI of the Archive information
        List<TargetComputerUsage> targetComputerUsages = social.getTargetComputerUsages();
        TargetComputerUsagesMessage response2 = new TargetComputerUsagesMessage(targetComputerUsages);
        sendMessage(request, response2);

        // Resend pending source messages
        getBackupController().resendMessages(request);
    }

    public void receiveMessage(GetHistoryLogMessage message) {
        logEntering(message);
        logUserActionRequest(message);

        // The history file comes from the configured pattern. Its name, existence, length and path
        // are logged before reading, which helps when the UI shows an empty log.
        String pattern = app.getConfig().historyLog.getPattern();
        File file = HistoryLogger.getFile(pattern);
        log.info(String.format("Retrieve History; file=%1$s, exists=%2$b, length=%3$d, path=%4$s", file.getName(),
                file.exists(), file.length(), file.getPath()));
        byte[] historyBytes;
        try {
            // The whole file is read into memory in one array.
            historyBytes = FileUtility.readBytes(file.getAbsolutePath());
        } catch (FileNotFoundException fe) {
            // A missing file or any read error gives an empty byte array, so the UI always gets a
            // reply.
            historyBytes = new byte[] {};
        } catch (IOException ie) {
            log.log(Level.WARNING, ie.toString(), ie);
            historyBytes = new byte[] {};
        }

        GetHistoryLogResponseMessage response = new GetHistoryLogResponseMessage(historyBytes);
        sendResponse(message, response);
        logUserActionResponse(response);
    }

    public void receiveMessage(GetScanStatsMessage message) {
        logEntering(message);
        // Sends no reply and only warns when the paths manager has no scan stats yet.
        ScanStats scanStats = getBackupController().getBackupPathsManager().getScanStats();
        if (scanStats != null) {
            sendScanStats(message, scanStats);
        } else {
            log.warning("No scan stats!");
        }
    }

    //
    // ScanEntity
    //

    public void sendScanStats(IMessage message, ScanStats scanStats) {
        // Sent through sendMessage, so GetScanStatsMessage is answered and other callers can pass
        // their own request.
        sendMessage(message, new ScanStatsMessage(scanStats));
    }

    /*
     * BackupEntity
     */
    public void receiveMessage(GetBackupStatsMessage message) {
        logEntering(message);
        // A positive target id asks for one target, and an unknown id is dropped with no reply.
        // Zero or a negative id sends every target's stats, each as a separate message.
        if (message.getTargetId() > 0) {
            BackupTarget target = getBackupController().getBackupTarget(message.getTargetId());
            if (target == null) {
                log.finer("Unable to get backup stats, unknown targetId=" + message.getTargetId() + ". ");
                return;
            }
            sendBackupStats(message, target);
        } else {
            List targets = getBackupController().getBackupTargets();
            Iterator iter = targets.iterator();
            while (iter.hasNext()) {
                BackupTarget target = (BackupTarget) iter.next();
                sendBackupStats(message, target);
            }
        }
    }

    public void sendAllBackupStats() {
        // Sends stats for every backup entity, passing no request message.
        List<BackupEntity> entities = app.getBackup().getBackupEntities();
        for (BackupEntity entity : entities) {
            sendBackupStats(null, entity);
        }
    }

    public void sendBackupStats(IMessage message, BackupEntity entity) {
        // Wraps the entity's stats. A null message is passed through to sendMessage unchanged.
        BackupStats stats = entity.getStats();
        sendMessage(message, new BackupStatsMessage(stats));
    }

    public void receiveMessage(GetSourceBackupStatsMessage message) {
        logEntering(message);
        long sourceId = message.getSourceId();
        // Same rule for sources: a positive id answers one source or nothing, and zero or a
        // negative id answers one message per source.
        if (sourceId > 0) {
            BackupSource source = getBackupController().getBackupSource(sourceId);
            if (source == null) {
                log.finer("Unable to get backup stats, unknown sourceId=" + sourceId + ". ");
                return;
            }
            BackupStats stats = source.getStats();
            sendResponse(message, new SourceBackupStatsMessage(stats));
        } else {
            List sources = getBackupController().getBackupSources();
            Iterator iter = sources.iterator();
            while (iter.hasNext()) {
                BackupSource source = (BackupSource) iter.next();
                BackupStats stats = source.getStats();
                sendResponse(message, new SourceBackupStatsMessage(stats));
            }
        }
    }

    public void receiveMessage(GetBackupStatsSummaryMessage message) {
        logEntering(message);
        // The summary is built fresh for each request and sent only to the requester.
        sendResponse(message, new BackupStatsSummaryMessage(getBackupController().getBackupStatsSummary()));
    }

    /**
     * User is logging in. Provide the salt appropriate for their email
     * address/username.
     * 
     */
    public void receiveMessage(PasswordSaltRequestMessage msg) {
        logEntering(msg);
        logUserActionRequest(msg);

        // Returns the salt a UI needs for login. An upgrading service refuses with 3004, and an
        // authorized service answers from local state without the CPC.
        PasswordSaltResponseMessage response = new PasswordSaltResponseMessage();

        try {
            if (app.isUpgrading()) {
                response.addError(3004);
                sendResponse(msg, response);
                logUserActionResponse(response);
                return;
            } else if (app.getModel().isAuthorized()) {
                // The salt is taken from the stored password hash, so the UI can hash what the
                // user types the same way. The email and the LDAP flag are sent with it.
                String password = app.getModel().getPassword();
                assert LangUtils.hasValue(password);

                User user = app.getModel().getSocial().getMyUser();
                String email = user.getEmail();
                byte[] salt = StringHasher.C42.getSalt(password);
                boolean isLdap = user.isLdap();
                response.setPasswordSalt(email, salt, isLdap);
                sendResponse(msg, response);
                logUserActionResponse(response);
                return;
            }

            // When not authorized, the request goes to the CPC on a UIRequestToCPCThread, which
            // replies later with the response object given here.
            Computer cpc = app.getCPC();
            // A server address sent by the UI that differs from the current CPC address (compared
            // case-insensitively) replaces it. The authority is saved, the CPC computer is
            // re-pointed, and social observers are notified so the UIs resend the computer list.
            if (LangUtils.hasValue(msg.getServerAddress()) && !cpc.getFullAddress().equalsIgnoreCase(msg.getServerAddress())) {
                AuthorityLocation auth = app.getConfig().servicePeer.authority.getValue();
                auth.setAddress(msg.getServerAddress());
                app.saveConfig();
                cpc.setAddress(auth.getFullAddress());
                app.getModel().getSocial().notifyObservers(); // update the UI
            }
            CPCPasswordSaltRequestMessage cpcRequest = new CPCPasswordSaltRequestMessage(msg.getUsername());
            new UIRequestToCPCThread(app, cpcRequest, msg, response).start();
        } catch (Throwable e) {
            // Any failure before the CPC thread starts is answered at once with 3002.
            log.log(Level.WARNING, e.toString(), e);
            response.addError(3002);
            sendResponse(msg, response);
            logUserActionResponse(response);
        }
    }

    /**
     * User is logging in.
     * 
     */
    public void receiveMessage(LoginRequestMessage msg) {
        logEntering(msg);
        logUserActionRequest(msg);

        // finally runs on every exit path, storing the model's current password hash whenever the
        // response has no errors and auto-login is on.
        LoginResponseMessage response = new LoginResponseMessage();
        try {
            // A registration that arrives without a key takes the one stored in the authority
            // config.
            if (msg.isRegister() && !LangUtils.hasValue(msg.getRegistrationKey())) {
                String regKey = app.getConfig().servicePeer.authority.getValue().getRegistrationKey();
                msg.setRegistrationKey(regKey);
            }
            String email = msg.getEmail();
            // Validation only adds errors and does not return, so every problem ends up in one
            // response. Missing email or password gives 3002.
            if (!LangUtils.hasValue(email) || !LangUtils.hasValue(msg.getPassword())) {
                response.addError(3002);
            }
            if (msg.isRegister()) {
                // Channel-partner setups skip the email-format and name checks, but every
                // registration still needs a valid password.
                if (!app.getConfig().channelPartner.getValue()) {
                    if (LangUtils.hasValue(email) && !EmailRule.isValidEmail(email)) {
                        response.addError(3002);
                    }
                    if (!LangUtils.hasValue(msg.getFirstName()) || !LangUtils.hasValue(msg.getLastName())) {
                        response.addError(3002);
                    }
                }
                if (!CPValidation.isValidPassword(msg.getPassword())) {
                    response.addError(3002);
                }
            }
            IComputer.DisconnectedCode dcode = app.getPeer().getDisconnectedCode(app.getCPC().getGuid());
            // A CPC disconnected with an error code blocks login. NEW_VERSION gives 1011 and other
            // error codes give 1010, both with the CPC address.
            if (CPRule.isErrorDisconnectCode(dcode)) {
                if (dcode.equals(IComputer.DisconnectedCode.NEW_VERSION)) {
                    response.addError(1011, app.getCPC().getFullAddress());
                } else {
                    response.addError(1010, app.getCPC().getFullAddress());
                }
            }
            if (!response.isSuccess()) {
                sendResponse(msg, response);
                return;
            } else if (app.getModel().isAuthorized() && LangUtils.hasValue(app.getModel().getPassword())) {
                boolean isLdap = app.getModel().getSocial().getMyUser().isLdap();
                // LDAP users, or a password that does not match, need the CPC. If it is not
                // connected the reply is 1013.
                if (isLdap || !app.getModel().isPasswordMatch(msg.getPassword())) {
                    if (!app.getPeer().isCPCConnected()) {
                        response.addError(1013);
                        sendResponse(msg, response);
                        return;
                    }
                } else {
                    sendResponse(msg, response);
                    if (app.getModel().isLoginDeferred()) {
                        app.getModel().setLoginDeferred(false);
                        app.getModel().save();
                        log.config("ServiceModel.loginDeferred=false");
                    }
                    return;
                }
            }
            // Same server-address override as the salt request, done before contacting the peer.
            Computer cpc = app.getCPC();
            if (LangUtils.hasValue(msg.getServerAddress()) && !cpc.getFullAddress().equalsIgnoreCase(msg.getServerAddress())) {
                AuthorityLocation auth = app.getConfig().servicePeer.authority.getValue();
                auth.setAddress(msg.getServerAddress());
                app.saveConfig();
                cpc.setAddress(auth.getFullAddress());
                app.getModel().getSocial().notifyObservers(); // update the UI
            }

            // The peer call gets the UI message. A null error means this method sends nothing, and
            // only a returned error is answered here.
            CPErrors.Error error = null;
            if (msg.isRegister()) {
                error = app.getPeer().register(msg.getFirstName(), msg.getLastName(), msg.getEmail(), msg.getPassword(),
                        msg.getRegistrationKey(), msg);
            } else {
                error = app.getPeer().login(msg.getEmail(), msg.getPassword(), msg);
            }
            if (error != null) {
                response.addError(error);
                sendResponse(msg, response);
            }
        } finally {
            if (response.isSuccess()) {
                ServiceUIConfig config = app.getConfig().serviceUI;
                if (config.autoLogin.getValue()) {
                    config.autoLoginPasswordHash.setValue(app.getModel().getPassword());
                    app.saveConfig();
                }
            }
            logUserActionResponse(response);
        }
    }

    public void receiveMessage(GetConfigRequestMessage msg) {
        // Configuration is sent on request without any logging.
        sendConfigResponse(msg);
    }

    public void sendConfigResponse(IMessage requestMessage) {
        // Serializes the live config to XML. If that fails the reply carries 3002 and no XML. Save
        // handlers call this with a null request after saving.
        GetConfigResponseMessage response = new GetConfigResponseMessage();
        try {
            String xml = app.getConfig().toXmlString();
            response.setConfigXml(xml);
        } catch (Exception e) {
            DebugException de = new DebugException("Unable to convert ServiceConfig to XML.", e);
            log.log(Level.WARNING, "" + de.getMessage(), de);
            response.addError(3002);
        }
        sendMessage(requestMessage, response);
    }

    public void receiveMessage(UpdateConfigRequestMessage msg) {
        logEntering(msg);
        logUserActionRequest(msg);

        // Overwrite-mode properties are shared by applying the UI's XML and by serializing the
        // reply, so both use the same rules.
        ConfigProperties props = new ConfigProperties().setOverwrittenMode(true);

        // Current stuff
        ServiceConfig config = app.getConfig();
        // The current backup listen location is kept so a change of address or port can be
        // spotted.
        ILocation oldBackupLocation = config.getLocation();

        UpdateConfigResponseMessage response = new UpdateConfigResponseMessage();
        try {
            String xml = msg.getConfigXml();
            ServiceConfig newConfig = new ServiceConfig();
            // The trial config first copies the current XML and then overlays the UI's XML, so
            // settings missing from the UI keep their current values in the trial.
            newConfig.fromXml(config.toXmlString());
            newConfig.fromXml(xml, props);
            ILocation newBackupLocation = newConfig.getLocation();

            // Make sure the new backup listen port can be bound before applying it
            if (newConfig.servicePeer.listenForBackup.getValue()
                    && !oldBackupLocation.getFullAddress().equals(newBackupLocation.getFullAddress())) {
                try {
                    MessageProvider mp = new MessageProvider();
                    UIServer server = new UIServer(mp, null, newBackupLocation);
                    server.start();
                    server.stop();
                } catch (IOException e) {
                    log.warning("Unable to change backup listen port, something else is already bound to the port "
                            + newBackupLocation.getPort());
                    response.addError(12006);
                }
            }

            if (response.isSuccess()) {
                // Only after the bind check passes is the UI's XML applied to the live config,
                // using the same overwrite properties.
                config.fromXml(xml, props);
                // After the UI's XML is applied, the backup path set is marked with this machine's
                // OS.
                config.serviceBackup.backup.backupPaths.pathSet.getValue().setOs(SystemProperties.getOs());
                // The auto-login hash never comes from the UI's XML. It is copied from the model
                // when auto-login is on and cleared otherwise.
                if (config.serviceUI.autoLogin.getValue()) {
                    String modelPasswordHash = app.getModel().getPassword();
                    config.serviceUI.autoLoginPasswordHash.setValue(modelPasswordHash);
                } else {
                    config.serviceUI.autoLoginPasswordHash.setValue(null);
                }

                config.save(true);
                HistoryLogger.info(UIController.class.getSimpleName() + ".configSaved");
            }
        } catch (Exception e) {
            DebugException de = new DebugException("Unable to update config.", e);
            log.log(Level.WARNING, "" + de.getMessage(), de);
            response.addError(3002);
        }
        try {
            // The reply always carries the live config, even after errors, so the UI can resync
            // with what was actually kept.
            String newXml = config.toXmlString(props);
            response.setConfigXml(newXml);
        } catch (Exception e) {
            log.log(Level.WARNING, e.toString(), e);
        }
        sendResponse(msg, response); // will send a UpdateConfigResponseMessage with errors or config itself
        logUserActionResponse(response);
        // The config goes to the CPC only after the UI reply and only when the update succeeded.
        if (response.isSuccess()) {
            app.getPeer().sendCPCStoreConfig();
        }
    }

    public void receiveMessage(GetFreeSpaceMessage message) {
        logUserActionRequest(message);

        Path path = message.getPath();
        long freeSpace = 0;
        try {
            // A failure to read free space is logged, and 0 is reported with no error flag.
            freeSpace = DiskSpace.getFreeSpace(new File(path.getSafePath()));
        } catch (Exception e) {
            log.log(Level.WARNING, "Exception getting free space for path=" + path + ", " + e, e);
        }

        GetFreeSpaceResponseMessage response = new GetFreeSpaceResponseMessage(path, Long.valueOf(freeSpace));
        sendResponse(message, response);
    }

    private static void logEntering(IServiceMessage message) {
        // Uses Logger.entering, which logs at FINER, so these lines show only with fine-grained
        // logging on.
        log.entering("UIController", "receiveMessage", new Object[] { message });
    }

    public void receiveMessage(GetRestoreStatsMessage message) {
        logEntering(message);
        // When this computer is the target, the restore runs locally and its stats come from the
        // source. Otherwise they come from the remote target. No reply is sent unless the entity
        // exists, is a restore job and has stats.
        if (message.getTargetId() == app.getGuid()) {
            BackupSource source = getBackupController().getBackupSource(message.getSourceId());
            if (source != null && source.isRestoreJob()) {
                RestoreStats stats = source.getLocalRestoreStats();
                if (stats != null) {
                    sendResponse(message, new RestoreStatsMessage(stats));
                }
            }
        } else {
            BackupTarget target = getBackupController().getBackupTarget(message.getTargetId());
            if (target != null && target.isRestoreJob()) {
                RestoreStats stats = target.getRemoteRestoreStats();
                if (stats != null) {
                    sendResponse(message, new RestoreStatsMessage(stats));
                }
            }
        }
    }

    public void receiveMessage(TestRepeatMessage message) {
        // Replies with six fixed tokens, which lets a UI check that a list survives the round
        // trip.
        List<String> tokens = new ArrayList<String>();
        tokens.add("one");
        tokens.add("two");
        tokens.add("three");
        tokens.add("four");
        tokens.add("five");
        tokens.add("six");
        TestRepeatMessage rmsg = new TestRepeatMessage(tokens);
        sendResponse(message, rmsg);
    }

    public void sendComputerLicense(boolean updateConfigPassword) {
        // Broadcasts the current license state to every session. The flag says whether UIs should
        // refresh their stored config password.
        log.entering("UIController", "sendComputerLicense");
        UpdateLicenseMessage response = buildLicenseMessage(updateConfigPassword);
        sendBroadcast(response);
    }

    private UpdateLicenseMessage buildLicenseMessage(boolean updateConfigPassword) {
        // The license is included only when the model is authorized and is null otherwise. The
        // authenticated flag, the stored password hash and the private-data-password flag are
        // always set.
        ILicense lic = app.getModel().isAuthorized() ? app.getModel().getLicense() : null;
        boolean authenticated = app.getModel().isAuthenticated();
        UpdateLicenseMessage licMsg = new UpdateLicenseMessage();
        licMsg.setAuthenticated(authenticated);
        licMsg.setLicense(lic);
        licMsg.setPassword(app.getModel().getPassword());
        licMsg.setUpdateConfigPassword(updateConfigPassword);
        licMsg.setDataPassword(app.getModel().getKeys().isPrivateDataPassword());
        return licMsg;
    }

    /**
     * User has changed their password. Send a request to update the password to the CPC.
     */
    public void receiveMessage(ChangePasswordMessage msg) {
        log.entering("UIController", "receiveMessage");
        logUserActionRequest(msg);

        // The peer gets the session id, so a later CPC answer can be routed back to this UI. Only
        // an immediate error is answered here.
        ChangePasswordResultMessage response = new ChangePasswordResultMessage();

        // Send request to CPC to change the password. Only a failure is answered here.
        CPErrors.Error error = app.getPeer().changePassword(msg.getCurrentPasswordHash(), msg.getNewPassword(),
                msg.getSession().getSessionId());
        if (error != null) {
            response.addError(error);
            sendResponse(msg, response);
            logUserActionResponse(response);
        }
    }

    public void modelChanged(Model model) {
        log.entering("UIController", "modelChanged");
        // Alert changes broadcast the full alert list and a desktop-alert count, which is 1 or 0
        // as a flag, not the number of alerts.
        if (model instanceof AlertModel) {
            AlertModel alerts = app.getModel().getAlerts();
            sendBroadcast(new AlertListMessage(alerts.list(), alerts.isNewAlert()));
            sendBroadcast(new AlertCountMessage(alerts.isNewDesktopAlert() ? 1 : 0));
        } else if (model instanceof SocialNetworkModel) {
            // Social and restore-queue changes reuse the request-less send paths. Other model
            // types are ignored.
            sendSocial(null);
        } else if (model instanceof RestoreJobQueue) {
            sendRestoreJobs(null);
        }
    }

    public void receiveMessage(AlertRemoveMessage msg) {
        log.entering("UIController", "receiveMessage");
        logUserActionRequest(msg);

        // The model is saved before observers are notified. The notification reaches modelChanged,
        // which broadcasts the new alert list to every UI.
        app.getModel().getAlerts().remove(msg.getId());
        app.getModel().getAlerts().clearNewAlert();
        app.getModel().save();
        app.getModel().getAlerts().notifyObservers();
    }

    public void receiveMessage(AlertRequestMessage msg) {
        // Unlike the broadcast from modelChanged, this reply shows the desktop flag only when
        // isConnected("CPD") is false and a new desktop alert exists.
        AlertModel alerts = app.getModel().getAlerts();
        sendResponse(msg, new AlertListMessage(alerts.list(), alerts.isNewAlert()));

        boolean showDesktopAlert = !isConnected("CPD") && alerts.isNewDesktopAlert();
        sendResponse(msg, new AlertCountMessage(showDesktopAlert ? 1 : 0));
    }

    // Let's you run any old command through the system.
    public void receiveMessage(CommandMessage msg) {
        logUserActionRequest(msg);
        // A null or empty command does nothing.
        String commandFlat = msg.getCommand();
        if (!LangUtils.hasValue(commandFlat)) {
            return;
        }
        // The command is trimmed once and split on commas, and each piece runs in order. Pieces
        // are not trimmed again, so "pause,,resume" runs "pause", "" and "resume", and "a, b" runs
        // " b".
        String[] split = commandFlat.trim().split("[,]");
        List commands = Arrays.asList(split);
        Iterator iter = commands.iterator();
        while (iter.hasNext()) {
            String cmd = (String) iter.next();
            app.runCommand(cmd);
        }
    }

    public void receiveMessage(StopServiceMessage msg) {
        // Stops the whole service through the static call, with no reply.
        LorbeTecService.stop();
    }

    public void receiveMessage(ExitingMessage msg) {
        log.info("UIClient exited normally.");
        // Marks the session as disconnected on purpose, so the server can tell this close apart
        // from a dropped connection.
        msg.getSession().put(UISession.Property.DISCONNECT_NORMALLY, Boolean.TRUE);

        String ac = (String) msg.getSession().get(UISession.Property.APP_CODE);
        // Reads back the app code stored when the client sent its status query.
        boolean cpdExited = LangUtils.hasValue(ac) && ac.equals("CPD");
        // Once the user shuts down, the next time it runs, tell them we're still running
        if (cpdExited) {
            boolean cptConnected = isConnected("CPT");
            boolean firstTime = !app.getConfig().helpNovice.is(HelpNovice.STILL_RUNNING);

            // The still-running tray popup is shown only when the "CPD" app exits while a "CPT"
            // client is connected, and only the first time. Recording the HelpNovice flag and
            // saving stops it from repeating.
            if (cptConnected && firstTime) {
                sendBroadcast(new TrayPopupMessage(TrayPopupMessage.Popup.STILL_RUNNING));
                app.getConfig().helpNovice.add(HelpNovice.STILL_RUNNING);
                app.saveConfig();
            }
        }
    }

    /**
     * Save destination. If the config is not null, this is the local set up. Must store locally and send to CPC. If the destination is not the default, then this
     * will require both the local and CPC update.
     * 
     */
    public void receiveMessage(SaveDestinationMessage msg) {
        logUserActionRequest(msg);

        // Either part of the message may be absent. When both are null nothing happens and no
        // reply is sent.
        SaveDestinationResponseMessage response = new SaveDestinationResponseMessage();
        try {
            ComputerConfig computerConfig = msg.getConfig();
            if (computerConfig != null) {
                // A supplied ComputerConfig replaces the stored one, is saved, and is then pushed
                // to the UIs and the CPC.
                app.getConfig().socialNetwork.computerConfigs.replace(computerConfig);
                app.getConfig().save(true);
                sendConfigResponse(null);
                app.getPeer().sendCPCStoreConfig();
            }

            Computer destination = msg.getDestination();
            if (destination != null) {
                // If it's not a target, then it's not already started.
                if (!destination.isTarget()) {
                    BackupTarget target = getBackupController().getBackupTarget(destination.getGuid());
                    if (target != null) {
                        target.setUsingForBackup(destination.isTarget(), true);
                    }
                }
                // The destination record is always saved on the CPC, which answers through the
                // request thread.
                CPCSaveComputerMessage cpcRequest = new CPCSaveComputerMessage(destination);
                new UIRequestToCPCThread(app, cpcRequest, msg, response).start();
            }
            // Doesn't make sense to not have either. No response is sent.
        } catch (Throwable e) {
            // Any failure before the thread starts is answered at once with 3002.
            log.log(Level.WARNING, e.getMessage(), e);
            response.addError(3002);
            sendResponse(msg, response);
            logUserActionResponse(response);
        }
    }

    /**
     * Save Friend. If the config is not null, this is the local set up. Must store locally and send to CPC. If the friend not the default, then this will require
     * both the local and CPC update.
     * 
     */
    public void receiveMessage(SaveFriendMessage msg) {
        logUserActionRequest(msg);

        SaveFriendResponseMessage response = new SaveFriendResponseMessage();

        try {
            // When a UserConfig comes with the request, a changed manifest path must be an
            // existing, readable, writable directory that passes a write test, or the reply is
            // 3005 and nothing is saved.
            UserConfig userConfig = msg.getConfig();
            if (userConfig != null) {
                // check the manifest location is valid... if it's an update and the manifestPath has changed...
                String newManifestPath = msg.getConfig().manifestPath.getValue();
                // If there is no current config for the user, or no new manifest path, these calls
                // throw, and the outer catch answers 3002.
                UserConfig currentUserConfig = app.getConfig().socialNetwork.userConfigs.get(msg.getUserId());
                String currentManifestPath = currentUserConfig.manifestPath.getValue();
                // New manifest location being set?
                if (!newManifestPath.equals(currentManifestPath)) {
                    // Can we write to the new location?
                    File file = new File(newManifestPath);
                    if (!FileUtility.isDirectory(file) || !file.exists() || !file.canRead() || !file.canWrite()) {
                        response.addError(3005);
                        sendResponse(msg, response);
                        logUserActionResponse(response);
                        return;
                    } else {
                        try {
                            WriteAccessTest test = new WriteAccessTest(newManifestPath);
                            test.performTest();
                        } catch (Throwable e) {
                            response.addError(3005);
                            sendResponse(msg, response);
                            logUserActionResponse(response);
                            return;
                        }
                    }
                }
                // Once validated, the user config is replaced, saved and sent to the UIs and the
                // CPC.
                app.getConfig().socialNetwork.userConfigs.replace(userConfig);
                app.getConfig().save(true);
                sendConfigResponse(null);
                app.getPeer().sendCPCStoreConfig();
            }
            // The friend record always goes to the CPC, with or without a config.
            CPCSaveFriendMessage cpcRequest = new CPCSaveFriendMessage(msg.getUser());
            new UIRequestToCPCThread(app, cpcRequest, msg, response).start();
        } catch (Throwable e) {
            log.log(Level.WARNING, e.getMessage(), e);
            response.addError(3002);
            sendResponse(msg, response);
            logUserActionResponse(response);
        }
    }

    /**
     * Remove a friend. Sends the remove request to the CPC.
     * 
     */
    public void receiveMessage(RemoveFriendMessage msg) {
        logUserActionRequest(msg);

        // send message to CPC
        RemotePeer cpc = app.getPeer().connectCPC(false);
        if (cpc == null) {
            SaveFriendResponseMessage response = new SaveFriendResponseMessage();
            response.addError(3001, app.getCPC().getFullAddress());
            sendResponse(msg, response);
            logUserActionResponse(response);
            return;
        } else {
            // send CPC a CPC RemoveFriend request
            CPCRemoveFriendMessage cpcMsg = new CPCRemoveFriendMessage(msg.getUserId());
            // The session id goes with the request, so the CPC's answer can be sent back to this
            // UI.
            app.getPeer().sendRequest(cpc, cpcMsg, Long.valueOf(msg.getSession().getSessionId()));
        }
    }

    public void receiveMessage(AccountMessage msg) {
        logUserActionRequest(msg);

        // send message to CPC
        RemotePeer cpc = app.getPeer().connectCPC(false);
        if (cpc == null) {
            AccountResponseMessage response = new AccountResponseMessage();
            response.addError(3001, app.getCPC().getFullAddress());
            sendResponse(msg, response);
            logUserActionResponse(response);
            return;
        } else {
            // send CPC an AccountRequestMessage
            CPCAccountMessage cpcMsg = new CPCAccountMessage(msg.getUser(), msg.getLicenseKey(), msg.isTransferAllowed());
            // User, license key and transfer flag go to the CPC together, tagged with the session
            // id for the later reply.
            app.getPeer().sendRequest(cpc, cpcMsg, Long.valueOf(msg.getSession().getSessionId()));
        }
    }

    public void sendUpgradingMessage(Long latestVersion) {
        log.entering("UIController", "sendUpgradingMessage", latestVersion);

        // UIs are told about the upgrade only after the dependencies are copied. A null version
        // becomes an empty string, and the 250 ms pause gives the broadcast time to be written.
        if (UpgradeSupport.copyDependencies()) {
            String latestVersionString = latestVersion == null ? "" : latestVersion.toString();
            sendBroadcast(new UpgradingMessage(latestVersionString));

            try {
                Thread.sleep(250);
            } catch (InterruptedException ie) {
                // ignore, shutting down anyway
            }
        } else {
            log.warning("Failed to copy upgrade dependencies!");
        }
    }

    public void receiveMessage(PingRequestMessage msg) {
        // Echoes the ping text back to the requester.
        sendResponse(msg, new PingResponseMessage(msg.getMessage()));
    }

    public void sendRestoreJobs(RestoreJobsRequestMessage msg) {
        // Replies to the given request, or broadcasts when it is null, as when modelChanged calls
        // this. A MessageException on reply is ignored.
        RestoreJobsResponseMessage response = new RestoreJobsResponseMessage();
        response.setJobs(app.getModel().getRestoreQueue().list());

        if (msg != null) {
            try {
                msg.reply(response);
            } catch (MessageException ignore) {
                // only fails if there is no session (or null session) in msg
            }
        } else {
            sendBroadcast(response);
        }
    }

    public void receiveMessage(RestoreJobsRequestMessage msg) {
        sendRestoreJobs(msg);
    }

    public void receiveMessage(CopyJobRequestMessage msg) {
        // With no job id, every SourceManifestCopyJob whose target and source guids both match is
        // sent as its own reply, so there may be zero or many. Null guids in the request throw on
        // unboxing.
        if (msg.getJobId() == null) {
            List<CopyJob> jobs = app.getModel().getCopyQueue().list();
            for (CopyJob j : jobs) {
                if (j == null || !(j instanceof SourceManifestCopyJob)) {
                    continue;
                }
                SourceManifestCopyJob sjob = (SourceManifestCopyJob) j;
                if (sjob.getTargetGuid() == msg.getTargetGuid().longValue()
                        && sjob.getSourceGuid() == msg.getSourceGuid().longValue()) {
                    CopyJobResponseMessage jobMsg = new CopyJobResponseMessage();
                    jobMsg.setJob(j);
                    sendResponse(msg, jobMsg);
                }
            }
        } else {
            // With a job id, one job is looked up and sent. An unknown id gets no reply.
            CopyJob job = app.getModel().getCopyQueue().getJob(msg.getJobId());
            if (job != null) {
                CopyJobResponseMessage jobMsg = new CopyJobResponseMessage();
                jobMsg.setJob(job);
                sendMessage(msg, jobMsg);
            }
        }
    }

    public void receiveMessage(CopyJobCancelRequestMessage msg) {
        logUserActionRequest(msg);

        // The job is cancelled by id. Only a found job saves the model and is sent, with no
        // request message, through the service's UI.
        CopyJob job = app.getModel().getCopyQueue().cancel(msg.getValue());
        if (job != null) {
            app.getModel().save();
            CopyJobResponseMessage jobMsg = new CopyJobResponseMessage();
            jobMsg.setJob(job);
            app.getUI().sendMessage(null, jobMsg);
            logUserActionResponse(jobMsg);
        }
    }

    public void receiveMessage(ComputerConnectRequestMessage msg) {
        // Asks the peer network to connect to the guid, then sends the social data so the UI sees
        // the new connection state.
        app.getPeer().connect(msg.getGuid());
        sendSocial(msg);
    }

    /**
     * Load up the remote path.
     * 
     */
    public void receiveMessage(LoadRemotePathRequestMessage msg) {
        logEntering(msg);
        logUserActionRequest(msg);

        // In parent mode the reply holds the roots and their children, plus each folder from the
        // current path up to the top with its children. Otherwise it holds only the current
        // folder's children.
        String currentPath = msg.getPath();
        List<RemotePath> paths = new ArrayList<RemotePath>();
        if (msg.isParentPaths()) {
            List<Volume> rootFiles = RootPaths.getRootFiles();
            boolean isMac = SystemProperties.isOs(Os.Macintosh);
            for (Volume rootFile : rootFiles) {
                RemotePath path;
                if (isMac) {
                    path = new MacRootRemotePath(rootFile.getName(), rootFile.getRootDir());
                } else {
                    path = new RemotePath(rootFile.getRootDir().getAbsolutePath(), true);
                }
                path.setExists(true);
                // contains relies on RemotePath equality to keep each entry once. Each check scans
                // the whole list.
                if (!paths.contains(path)) {
                    paths.add(path);
                    addChildren(new File(path.getComparePath()), msg.getFilter(), paths);
                }
            }
            File file;
            // For "/Users/ann/docs" the walk adds that folder and its children, then "/Users/ann",
            // "/Users" and "/". It ends when File.getParent returns null at the top.
            while (LangUtils.hasValue(currentPath)) {
                file = new File(currentPath);
                if (file.exists() && file.canRead()) {
                    assert file != null;
                    assert file.isDirectory();
                    // make sure we don't add the "/Volumes/" on OS X 
                    if (!"/Volumes/".equals(Path.getComparePath(file.getAbsolutePath(), true))) {
                        RemotePath path = new RemotePath(file.getAbsolutePath(), true);
                        path.setExists(true);
                        if (!paths.contains(path)) {
                            paths.add(path);
                        }
                        addChildren(file, msg.getFilter(), paths);
                    }
                }
                currentPath = file.getParent();
            }
        } else {
            File file = new File(currentPath);
            addChildren(file, msg.getFilter(), paths);
        }

        LoadRemotePathResponseMessage response = new LoadRemotePathResponseMessage(paths);
        sendResponse(msg, response);
        logUserActionResponse(response);
    }

    /**
     * Add all the children to the list of RemotePaths.
     * 
     * @param file
     * @param filter
     * @param paths
     */
    private void addChildren(File file, FileFilter filter, List<RemotePath> paths) {
        // Missing or unreadable folders add nothing.
        if (!file.exists() || !file.canRead()) {
            return;
        }
        // A null filter accepts every child, as in File.listFiles. A null result from an
        // unreadable folder is skipped.
        File[] children = file.listFiles(filter);
        if (children != null) {
            for (File child : children) {
                RemotePath childPath = new RemotePath(child);
                // Children must exist and be readable to be listed, and the "/Volumes/" folder
                // itself is never added.
                if (child.exists() && child.canRead() 
                        && !"/Volumes/".equals(childPath.getComparePath())) {
                    childPath.setExists(true);
                    if (!paths.contains(childPath)) {
                        paths.add(childPath);
                    }
                }
            }
        }
    }

    /**
     * Store the data password remotely on CPC.
     * 
     */
    public void receiveMessage(DataPasswordRequestMessage msg) {
        logEntering(msg);
        logUserActionRequest(msg);

        // We need to verify they typed in the correct data password before we store it remotely
        if (app.getModel().getKeys().getBackupKey1() == null) {
            DataPasswordResponseMessage response = new DataPasswordResponseMessage();
            response.addError(3002, app.getCPC().getFullAddress());
            sendResponse(msg, response);
            logUserActionResponse(response);
            return;
        }
        // A data password that is not private must match the account password hash, otherwise the
        // reply is 3002.
        if (!msg.isPrivateDataPassword()) {
            boolean valid = StringHasher.checkPassword(msg.getDataPassword(), app.getModel().getPassword());
            if (!valid) {
                DataPasswordResponseMessage response = new DataPasswordResponseMessage();
                response.addError(3002, app.getCPC().getFullAddress());
                sendResponse(msg, response);
                logUserActionResponse(response);
                return;
            }
        }

        // send message to CPC
        RemotePeer cpc = app.getPeer().connectCPC(false);
        if (cpc == null) {
            DataPasswordResponseMessage response = new DataPasswordResponseMessage();
            response.addError(3001, app.getCPC().getFullAddress());
            sendResponse(msg, response);
            logUserActionResponse(response);
            return;
        }

        ServiceKeys keys = app.getModel().getKeys();
        // The first key is sent only for a non-private password. The second is always the first
        // backup key encrypted with the supplied data password.
        SecurityKey key1 = !msg.isPrivateDataPassword() ? keys.getBackupKey1() : null;
        SecurityKey key2 = keys.getBackupKey1().buildEncryptedKey(msg.getDataPassword());
        CPCDataPasswordRequestMessage cpcMsg = new CPCDataPasswordRequestMessage(key1, key2, msg.isPrivateDataPassword());
        // The session id, the encrypted key and the private flag go with the request, so the code
        // that handles the CPC's answer can finish the change for this UI.
        app.getPeer().sendRequest(cpc, cpcMsg,
                new Object[] { Long.valueOf(msg.getSession().getSessionId()), key2, msg.isPrivateDataPassword() });
    }

    /**
     * User has clicked on OK to the alert that it needs the data password to get up and running.
     * 
     */
    public void receiveMessage(UseDataPasswordRequestMessage msg) {
        logEntering(msg);
        logUserActionRequest(msg);

        // finally sends the response on every path, including the early return and the catch. The
        // UI therefore always gets exactly one reply here.
        UseDataPasswordResponseMessage response = new UseDataPasswordResponseMessage();
        try {
            ServiceKeys keys = app.getModel().getKeys();
            // With the key already present, the missing-data-password alert is removed and saved,
            // and observers are notified. With assertions enabled, the assert throws first and the
            // catch turns it into 3002.
            if (keys.getBackupKey1() != null) {
                assert false : "We shouldn't be receiving this message if we already have a backup key.";
                app.getModel().getAlerts().remove(MissingDataPassword.GUID);
                app.getModel().save();
                app.getModel().getAlerts().notifyObservers();
                return;
            } else {
                // Otherwise the supplied password must decrypt the backup key. If it does not, the
                // reply is 15000.
                boolean success = getBackupController().decryptBackupKey(msg.getDataPassword());
                if (!success) {
                    response.addError(15000);
                }
            }
        } catch (Throwable e) {
            log.log(Level.WARNING, e.toString(), e);
            response.addError(3002);
            return;
        } finally {
            sendResponse(msg, response);
            logUserActionResponse(response);
        }
    }

    /**
     * User has entered the data password for this user so that we can view or restore from this guest.
     * 
     */
    public void receiveMessage(VerifyGuestDataPasswordRequestMessage msg) {
        logEntering(msg);
        logUserActionRequest(msg);

        // Up to two replies are sent: an extra UseDataPasswordResponseMessage when this unlocks
        // the missing own backup key, and then the verify response from finally.
        VerifyGuestDataPasswordResponseMessage response = new VerifyGuestDataPasswordResponseMessage(msg);
        try {
            BackupController bc = getBackupController();
            byte[] bytes;
            // For the own user the password is checked against the second backup key. For another
            // user, the backup controller derives that user's data key.
            if (msg.getUserId() == app.getModel().getSocial().getMyUser().getUserId()) {
                bytes = app.getModel().getKeys().getBackupKey2().getKey(msg.getDataPassword());
            } else {
                bytes = bc.getDataKey(msg.getUserId(), msg.getDataPassword());
            }
            // Non-null key bytes mean the password was accepted. Null gives 13002.
            if (bytes != null) {
                ServiceKeys keys = app.getModel().getKeys();
                // If this computer still lacks its own first backup key, the same password is
                // tried to decrypt it.
                if (keys.getBackupKey1() == null) // You probably wouldn't do this unless you didn't have your own
                                                  // data password set.
                {
                    boolean key1Set = bc.decryptBackupKey(msg.getDataPassword());
                    if (key1Set) {
                        UseDataPasswordResponseMessage useResponse = new UseDataPasswordResponseMessage();
                        sendResponse(msg, useResponse);
                    }
                }
            } else {
                response.addError(13002);
            }
        } catch (Throwable e) {
            log.log(Level.WARNING, e.toString(), e);
            response.addError(3002);
            return;
        } finally {
            sendResponse(msg, response);
            logUserActionResponse(response);
        }
    }

    /**
     * During the context of a Web Restore, we need to get the webLoginKey
     * 
     */
    public void receiveMessage(WebLoginKeyRequestMessage msg) {
        logEntering(msg);
        // Forwarded to the CPC as is. The thread sends the response object to the UI once the CPC
        // answers.
        CPCWebLoginKeyRequestMessage cpcRequest = new CPCWebLoginKeyRequestMessage();
        WebLoginKeyResponseMessage response = new WebLoginKeyResponseMessage();
        new UIRequestToCPCThread(app, cpcRequest, msg, response).start();
    }

    public void receiveMessage(AddFriendDestinationRequestMessage msg) {
        logEntering(msg);
        logUserActionRequest(msg);
        // The friend offer code goes to the CPC, which answers through the request thread.
        CPCAddFriendDestinationRequestMessage cpcRequest = new CPCAddFriendDestinationRequestMessage(msg.getFriendOfferCode());
        AddFriendDestinationResponseMessage response = new AddFriendDestinationResponseMessage();
        new UIRequestToCPCThread(app, cpcRequest, msg, response).start();
    }

    public void receiveMessage(ResetBackupCodeRequestMessage msg) {
        logEntering(msg);
        logUserActionRequest(msg);
        // A CPC call with no payload, answered through the request thread.
        CPCResetBackupCodeRequestMessage cpcRequest = new CPCResetBackupCodeRequestMessage();
        ResetBackupCodeResponseMessage response = new ResetBackupCodeResponseMessage();
        new UIRequestToCPCThread(app, cpcRequest, msg, response).start();
    }

    /**
     * Create a new folder archive.
     */
    public void receiveMessage(CreateFolderArchiveRequestMessage msg) {
        logEntering(msg);
        logUserActionRequest(msg);

        // A new guid is made up front for the child computer. It is used only if every check below
        // passes.
        long guid = UniqueId.generateId();
        CreateFolderArchiveResponseMessage response = new CreateFolderArchiveResponseMessage();

        // A missing path gives 3002 with no further checks.
        if (!LangUtils.hasValue(msg.getPath())) {
            // This shouldn't happen, we should disable the button if no path
            log.log(Level.WARNING, "Attempt to create a child computer without a path. Ignoring request.");
            response.addError(3002);
            sendResponse(msg, response);
            logUserActionResponse(response);
            return;
        }
        Path path = new Path(msg.getPath(), true);
        File file = new File(path.getSafePath());
        // The folder must be an existing, readable, writable directory and pass a write test, or
        // the reply is 3005.
        if (!FileUtility.isDirectory(file) || !file.exists() || !file.canRead() || !file.canWrite()) {
            response.addError(3005);
            sendResponse(msg, response);
            logUserActionResponse(response);
            return;
        } else {
            try {
                WriteAccessTest test = new WriteAccessTest(path.getSafePath());
                test.performTest();
            } catch (Throwable e) {
                response.addError(3005);
                sendResponse(msg, response);
                logUserActionResponse(response);
                return;
            }
        }
        // A folder already used by another drive is refused with 3007.
        if (getBackupController().isDrivePathUsed(path.getComparePath())) {
            log.warning("Unable to create drive, another drive already using location. dst=" + path.getComparePath());
            response.addError(3007);
            sendResponse(msg, response);
            logUserActionResponse(response);
            return;
        }
        try {
            Properties archiveProperties = getBackupController().findArchive(path.getSafePath());
            // An archive already in the folder is not overwritten. Its properties are returned
            // with no error, so the UI can offer to attach it instead.
            if (LangUtils.hasElements(archiveProperties)) {
                // Archive exists; don't overwrite
                log.fine("  Unable to create new folder archive, archive already exists. Switch to attach. archive="
                        + archiveProperties);
                response.setArchiveProperties(archiveProperties);
                sendResponse(msg, response);
                logUserActionResponse(response);
                return;
            }
        } catch (InvalidArchiveException e) {
            log.warning(e.getMessage());
            response.addError(17002);
            sendResponse(msg, response);
            logUserActionResponse(response);
            return;
        } catch (Throwable e) {
            log.log(Level.WARNING, e.toString(), e);
            response.addError(3002);
            sendResponse(msg, response);
            logUserActionResponse(response);
            return;
        }

        /*
         * Local: Update local config/modelUsers as a "pending create".
         */
        ComputerConfig cc = new ComputerConfig(guid);
        cc.manifestPath.setValue(path.getComparePath());
        cc.manifestPathDefault.setValue(false);

        app.getConfig().socialNetwork.computerConfigs.add(cc);
        app.getConfig().save(true);

        /*
         * CPC: Create the child.
         */
        CPCSaveChildComputerMessage cpcRequest = new CPCSaveChildComputerMessage(guid, path.getName(), false);
        // The CPC creates the child computer named after the folder, and the request thread
        // replies to the UI.
        new UIRequestToCPCThread(app, cpcRequest, msg, response).start();
    }

    public void receiveMessage(MoveJobRequestMessage msg) {
        logEntering(msg);
        logUserActionRequest(msg);

        SourceManifestCopyJob job = msg.getJob();
        CopyJobResponseMessage response = new CopyJobResponseMessage();
        try {
            // Looks for an archive already at the new location in a folder named by the source
            // guid. For "/mnt/archives" and source 42 that is "/mnt/archives/42".
            String findArchiveFolder = msg.getNewArchiveLocation() + "/" + job.getSourceGuid();
            Properties archiveProperties = getBackupController().findArchive(findArchiveFolder);
            if (LangUtils.hasElements(archiveProperties)) {
                // Archive exists; don't overwrite
                BackupServerProperties archiveServerProps = new BackupServerProperties(archiveProperties);
                boolean sameLocation = false;
                // If the archive found belongs to the same source, and the local source's manifest
                // already lives there, the move is a no-op. The job is stopped and finally sends a
                // plain response.
                if (archiveServerProps.getGuid() == job.getSourceGuid()) {
                    BackupSource source = getBackupController().getBackupSource(job.getSourceGuid(), job.getTargetGuid());
                    // The source may not exist locally.
                    if (source != null) {
                        String newLocation = archiveServerProps.getLocation();
                        String sourcePath = source.getManifestMgr().getManifestPath();
                        sameLocation = FileUtility.equals(newLocation, sourcePath);
                    }
                }
                if (sameLocation) {
                    log.fine("  Unable to move archive, archive already exists. Same location, ignore. archive="
                            + archiveProperties);
                    job.stop(true);
                    return;
                } else {
                    log.fine("  Unable to move archive, archive already exists. Switch to attach. archive="
                            + archiveProperties);
                    // An archive at the target that is not the same location is returned as
                    // archive properties, so the UI can switch to attaching it.
                    response.setArchiveProperties(archiveProperties);
                    return;
                }
            }
            // The move is prepared. Without errors, the job goes to the file copier and the reply
            // carries the job.
            getBackupController().setupMoveManifest(job, msg.getNewArchiveLocation());
            response.setJob(job);
            if (!job.isError()) {
                log.info("Moving manifest, " + job);
                app.getFileCopier().add(job);
            } else if (job.getFirstError().equals(CopyJob.Error.FILE_NOT_FOUND)) {
                // Nothing to move; just point the config at the new location
                response.setJob(null);
                response.setSourceMissing(true);
                boolean self = job.getSourceGuid() == app.getGuid();
                // The config to update belongs to the other party: the target when this computer
                // is the source, otherwise the source.
                long guid = self ? job.getTargetGuid() : job.getSourceGuid();
                ComputerConfig cc = app.getConfig().socialNetwork.computerConfigs.get(guid);
                cc.manifestPath.setValue(msg.getNewArchiveLocation());
                cc.manifestPathDefault.setValue(false);
                app.getConfig().save(true);
                // The saved config is pushed to the UIs and then to the CPC.
                app.getUI().sendConfigResponse(null);
                app.getPeer().sendCPCStoreConfig();
            }
        } catch (InvalidArchiveException e) {
            log.warning(e.getMessage());
            response.addError(17002);
            // An invalid archive gives 17002. Any other failure marks the job SYSTEM and stops it.
            // finally sends the response on every path.
            return;
        } catch (Throwable e) {
            log.log(Level.WARNING, e.getMessage(), e);
            job.setError(CopyJob.Error.SYSTEM);
            job.stop(true);
            return;
        } finally {
            sendResponse(msg, response);
            logUserActionResponse(response);
        }
    }

    public void receiveMessage(FindArchiveRequestMessage msg) {
        logEntering(msg);
        logUserActionRequest(msg);

        FindArchiveResponseMessage response = new FindArchiveResponseMessage();
        try {
            // A non-empty property set is returned as the archive. An empty one gives 17000, an
            // invalid archive gives 17002 and other failures give 3002, always sent from finally.
            Properties archiveProperties = app.getBackupController().findArchive(msg.getPath());
            if (LangUtils.hasElements(archiveProperties)) {
                response.setArchive(archiveProperties);
            } else {
                response.addError(17000);
            }
        } catch (InvalidArchiveException e) {
            response.addError(17002);
            return;
        } catch (Throwable e) {
            log.log(Level.WARNING, e.toString(), e);
            response.addError(3002);
            return;
        } finally {
            sendResponse(msg, response);
            logUserActionResponse(response);
        }
    }

    /**
     * Attach an existing folder archive.
     */
    public void receiveMessage(AttachArchiveRequestMessage msg) {
        logEntering(msg);
        logUserActionRequest(msg);

        AttachArchiveResponseMessage response = new AttachArchiveResponseMessage();

        // Failures set a specific error code and then throw a bare RuntimeException. The catch
        // adds 3002 only when no code was set, and then sends the reply.
        try {
            Properties details = msg.getArchiveProperties();
            if (details == null) {
                throw new RuntimeException("Must specify archive properties.");
            }
            BackupServerProperties archive = new BackupServerProperties(details);
            if (archive.isEmpty()) {
                throw new RuntimeException("Must provide archive properties.");
            }
            // location is the archive location, the folder where all the archive files live.
            String attachLocation = Path.getSafePath(archive.getLocation());
            // parent location is the location of the parent folder.
            String attachParentLocation = new File(attachLocation).getParent();

            File file = new File(attachLocation);
            // The archive folder must be an existing, readable, writable directory and pass a
            // write test, or the reply is 3005.
            if (!FileUtility.isDirectory(file) || !file.exists() || !file.canRead() || !file.canWrite()) {
                log.log(Level.WARNING, String
                        .format("Unable to attach, invalid location; directory=%b, exists=%b, canRead=%b, canWrite=%b, location=%s",
                                FileUtility.isDirectory(file), file.exists(), file.canRead(), file.canWrite(),
                                attachLocation));
                response.addError(3005);
                throw new RuntimeException();
            } else {
                try {
                    WriteAccessTest test = new WriteAccessTest(attachLocation);
                    test.performTest();
                } catch (Throwable e) {
                    log.log(Level.WARNING, "Unable to attach, failed to write to location: " + attachLocation);
                    response.addError(3005);
                    throw new RuntimeException();
                }
            }
            // An archive whose guid is this computer's is treated as a local drive. Its parent
            // folder must not be used by another drive, or the reply is 3007.
            boolean self = archive.getGuid() == app.getGuid();
            if (self) {
                // For our own archive, the parent location is what we use to attach
                if (getBackupController().isDrivePathUsed(attachParentLocation)) {
                    log.warning("Unable to attach, drive already using location. dst=" + attachParentLocation);
                    response.addError(3007);
                    throw new RuntimeException();
                }
            }
            // The existing source is looked up by the archive guid for another computer's archive,
            // or by the child guid for an own archive.
            BackupSource src = null;
            if (!self) {
                src = getBackupController().getBackupSource(archive.getGuid());
            } else {
                if (msg.getChildGuid() != null) {
                    src = getBackupController().getBackupSource(app.getGuid(), msg.getChildGuid().longValue());
                }
            }

            // When an active source is found, an attach to its current manifest folder replies
            // with no change. A new folder records the size of the original archive if readable,
            // re-attaches the source, and replies.
            if (src != null && src.isUsingForBackup()) {
                // Ok. We found an existing backup source. Attach should work as long as this is a new location.
                String manifestPath = Path.getSafePath(src.getManifestMgr().getManifestPath());
                if (LangUtils.equals(manifestPath, attachLocation)) {
                    log.warning("User attempted to attach an archive into same location. " + manifestPath);
                    sendResponse(msg, response);
                    return;
                } else {
                    try {
                        BackupServerProperties originalArchive = src.getManifestMgr().getServerProperties();
                        long size = FileUtility.calcDiskUsage(new File(manifestPath));
                        originalArchive.setSize(size);
                        response.setOriginalArchive(originalArchive);
                    } catch (IOException e) {
                        log.info("Attach, no original archive existed at " + manifestPath);
                    }
                    getBackupController().attach(src, attachParentLocation);
                    sendResponse(msg, response);
                    logUserActionResponse(response);
                    return;
                }
            }

            // An own archive with no child guid gets a new one, because the CPC has not created
            // that child yet.
            Long childGuid = msg.getChildGuid();
            if (self && childGuid == null) {
                // We don't know the guid yet, generate one.
                childGuid = UniqueId.generateId();
            }
            long guid = self ? childGuid.longValue() : archive.getGuid();

            /*
             * Local: Update local config/modelUsers as a "pending create".
             */
            ComputerConfig cc = app.getConfig().socialNetwork.computerConfigs.get(guid);
            cc.manifestPath.setValue(attachParentLocation);
            cc.manifestPathDefault.setValue(false);
            app.getConfig().save(true);

            /*
             * CPC: Create the child, or tell the CPC that we are attaching this to the specified guid.
             */
            CPCRequestMessage o;
            // An own archive with no known child asks the CPC to create a child named after the
            // parent folder. Otherwise the CPC links source to destination.
            if (self && msg.getChildGuid() == null) {
                String name = new Path(attachParentLocation, true).getName();
                o = new CPCSaveChildComputerMessage(childGuid, name, true);
                log.info(String.format("ATTACH, create new drive - %d at %s", childGuid, attachParentLocation));
            } else {
                long srcGuid = archive.getGuid();
                // The destination is the given child for an own archive, or this computer when
                // attaching another computer's archive.
                long dstGuid = self ? msg.getChildGuid().longValue() : app.getGuid();
                o = new CPCEstablishNetworkRequestMessage(srcGuid, dstGuid, true);
                log.info(String.format("ATTACH, establish network with CPC. %d to %d at %s", srcGuid, dstGuid,
                        attachParentLocation));
            }

            new UIRequestToCPCThread(app, o, msg, response).start();
        } catch (Throwable e) {
            if (response.isSuccess()) {
                log.log(Level.WARNING, e.toString(), e);
                response.addError(3002);
            }
            sendResponse(msg, response);
            logUserActionResponse(response);
        }
    }

    public void receiveMessage(DeleteArchiveRequestMessage msg) {
        logEntering(msg);
        logUserActionRequest(msg);
        // Deletes the archive at the location named in the supplied properties, with no reply to
        // the UI.
        BackupServerProperties archiveProperties = new BackupServerProperties(msg.getArchiveProperties());
        String loc = archiveProperties.getLocation();
        getBackupController().deleteOldBackupArchive(loc);
    }
}
