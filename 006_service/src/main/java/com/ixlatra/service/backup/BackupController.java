/*
 * Runs the service side of backup on top of BackupManager. It builds backup sources and targets
 * from the social network model, keeps the schedule, bandwidth throttling and status checks
 * running, queues restores, and relays backup engine events to the UI, the history audit trail and
 * the authority (CPC) target. The constructor registers the checks with SystemWatcher and observes
 * the social model and restore queue, but modelChanged does nothing until setUp has handed keys,
 * license and computers to the superclass. The stop, complete and restore-stopped handlers signal
 * a shared lock condition that waitForEntityToStop blocks on while a manifest is moved or
 * attached. A background connect worker polls the targets and reconnects them, directly for
 * same-identity or child targets and through the peer session otherwise.
 */
package com.ixlatra.service.backup;

import com.ixlatra.common.Computer;
import com.ixlatra.common.SecurityKey;
import com.ixlatra.common.SourceManifestCopyJob;
import com.ixlatra.common.User;
import com.ixlatra.common.alert.BackupArchiveCorruptionAlert;
import com.ixlatra.common.alert.HelpIntroAlert;
import com.ixlatra.common.alert.HelpPersonalizeAlert;
import com.ixlatra.common.alert.HelpWelcomeAlert;
import com.ixlatra.common.alert.MissingDataPassword;
import com.ixlatra.common.alert.RealtimeWatcherAlert;
import com.ixlatra.common.backup.BackupComputer;
import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.common.config.ComputerConfigSet;
import com.ixlatra.common.config.HelpNovice;
import com.ixlatra.common.config.RunWindow;
import com.ixlatra.common.config.ServiceBackupConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.UserConfig;
import com.ixlatra.common.cpc.message.CPCBackupLastConnectedMessage;
import com.ixlatra.common.cpc.message.CPCRestoreStatusMessage;
import com.ixlatra.common.peer.message.IPeerBackupSetupMessage;
import com.ixlatra.common.peer.message.SourceBackupConnectedMessage2;
import com.ixlatra.common.peer.message.TargetBackupConnectedMessage2;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.service.LorbeTecService;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.IModelObserver;
import com.ixlatra.service.model.Model;
import com.ixlatra.service.model.RestoreJobQueue;
import com.ixlatra.service.model.ServiceKeys;
import com.ixlatra.service.model.ServiceModel;
import com.ixlatra.service.model.SocialNetworkModel;
import com.ixlatra.service.peer.PeerController;
import com.ixlatra.service.ui.message.BackupStartedMessage;
import com.ixlatra.service.ui.message.CopyJobResponseMessage;
import com.ixlatra.service.ui.message.RestoreStartedMessage;
import com.ixlatra.service.ui.message.ScanStartedMessage;
import com.ixlatra.service.ui.message.ScanStatsMessage;
import com.renrilin.activity.IUserActivityDriver;
import com.renrilin.activity.IUserActivityListener;
import com.renrilin.activity.UserActivityWatcher;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.BackupConfig;
import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.BackupManagerContext;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupPathsConfig;
import com.renrilin.backup.BackupSource;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.BackupTarget;
import com.renrilin.backup.IBackupManager;
import com.renrilin.backup.event.BackupNotReadyEvent;
import com.renrilin.backup.event.BackupReadyEvent;
import com.renrilin.backup.event.IBackupListener;
import com.renrilin.backup.event.OutOfMemoryEvent;
import com.renrilin.backup.event.backup.BackupCompletedEvent;
import com.renrilin.backup.event.backup.BackupStartedEvent;
import com.renrilin.backup.event.backup.BackupStatsChangedEvent;
import com.renrilin.backup.event.backup.BackupStoppedEvent;
import com.renrilin.backup.event.backup.BackupUsageStatsEvent;
import com.renrilin.backup.event.backup.FileBackupDoneEvent;
import com.renrilin.backup.event.backup.FileBackupRetryEvent;
import com.renrilin.backup.event.backup.UsingForBackupEvent;
import com.renrilin.backup.event.manifest.ArchiveMaintenanceEvent;
import com.renrilin.backup.event.manifest.CacheMaintenanceEvent;
import com.renrilin.backup.event.manifest.CorruptionDetectedEvent;
import com.renrilin.backup.event.manifest.ManifestValidationDoneEvent;
import com.renrilin.backup.event.manifest.ManifestValidationStartedEvent;
import com.renrilin.backup.event.manifest.OutOfSpaceEvent;
import com.renrilin.backup.event.query.AllVersionsEvent;
import com.renrilin.backup.event.query.ChildrenFileVersionsEvent;
import com.renrilin.backup.event.query.FileContentsEvent;
import com.renrilin.backup.event.query.SearchFileVersionsEvent;
import com.renrilin.backup.event.restore.FileRestoreDoneEvent;
import com.renrilin.backup.event.restore.FileRestoreFailedEvent;
import com.renrilin.backup.event.restore.RestoreStartedEvent;
import com.renrilin.backup.event.restore.RestoreStoppedEvent;
import com.renrilin.backup.event.scan.ScanStartedEvent;
import com.renrilin.backup.event.scan.ScanStatsChangedEvent;
import com.renrilin.backup.event.scan.ScanStoppedEvent;
import com.renrilin.backup.exception.BackupException;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.BackupClientProperties;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceManager;
import com.renrilin.backup.message.backup.BackupUsageStatsMessage;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.SecureRestoreJob;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CopyJob;
import com.renrilin.io.FileUtility;
import com.renrilin.io.WriteAccessTest;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.FileHandlerParams;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.direct.DirectMessageProvider;
import com.renrilin.os.VolumeWatcher;
import com.renrilin.os.win.activity.UserActivityDriver;
import com.renrilin.os.win.vss.VolumeShadowService;
import com.renrilin.peer.IPeerAgent;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;
import com.renrilin.queue.IJob;
import com.renrilin.queue.JobQueue;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.renrilin.watcher.SystemWatcher;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * BackupController drives the backup: scheduling, user activity throttling, restores and the connections to backup
 * sources and targets.
 */
public class BackupController extends BackupManager implements IPeerAgent, IBackupListener, IUserActivityListener, IBackupManager, IModelObserver,
        JobQueue.Listener {

    protected static final Logger log = Logger.getLogger(BackupController.class.getName());

    /**
     * Owning service: every config value, model object, UI message and peer call in this class is
     * reached through it.
     */
    private final LorbeTecService app;

    /**
     * The five checks are handed to SystemWatcher in the constructor; some are also run directly
     * (statusCheck after backup activity and config changes, entityCheck through
     * performBackupEntityCheck, schedule after schedule updates, systemSleepCheck at setUp).
     */
    private final BackupSchedule schedule;
    private final BackupStatusCheck statusCheck;
    private final BackupEntityCheck entityCheck;
    private final RestoreCheck restoreCheck;
    private final SystemSleepCheck systemSleepCheck;

    /**
     * Stays null when the OS is neither Windows nor Macintosh; setActive then only logs and the
     * controller remains at the idle (high) send rate.
     */
    private UserActivityWatcher uaw;
    /**
     * Set by forceIdle and cleared by autoIdle; while true, setActive ignores user activity, so
     * the high bandwidth rate chosen by setIdle stays in force.
     */
    private boolean forceIdle;
    /**
     * Records scans, backups, restores, corruption, out-of-space and path changes as they are
     * reported by the event handlers below.
     */
    private final BackupHistoryMessages history;
    /**
     * Created here but started only by start() and stopped by stop(), so no reconnect attempts
     * happen before the manager is started.
     */
    private final BackupConnectWorker connectWorker;
    /**
     * Guards entityStoppedCondition. The BackupStopped, BackupCompleted and RestoreStopped
     * handlers signal it; waitForEntityToStop awaits it, and the await releases the lock so those
     * handlers can acquire it meanwhile.
     */
    private final transient ReentrantLock entityStoppedLock = new ReentrantLock();
    private final transient Condition entityStoppedCondition = entityStoppedLock.newCondition();
    /**
     * The manifest move in progress, set by the JobStarted handler and cleared by the JobStopped
     * handler once the job is done; isBeingMoved reads it without locking.
     */
    private SourceManifestCopyJob currentJob;

    /**
     * Prefix of the per-target key under which the last send time of a last-connected message is
     * kept in the authority session.
     */
    private static final String LAST_CONNECTED_KEY_PREFIX = "lastConnected.";
    /**
     * Minimum gap in milliseconds (one hour) between two non-forced last-connected messages for
     * the same target.
     */
    private static final long LAST_CONNECTED_FREQUENCY = 3600000L;

    /**
     * The superclass context has to be built before any field is set, so it reads the service
     * through the parameter rather than the app field: the message provider, this computer wrapped
     * as a BackupComputer, the backup config, and a new archive maintenance manager and volume
     * watcher.
     */
    public BackupController(LorbeTecService app, IMessageProvider provider) {
        super(new BackupManagerContext(provider, new BackupComputer(app.getMyComputer()), app.getConfig().serviceBackup.backup,
                new ArchiveMaintenanceManager(), new VolumeWatcher()));
        this.schedule = new BackupSchedule(this);
        this.entityCheck = new BackupEntityCheck(this);
        this.restoreCheck = new RestoreCheck(this);
        this.app = app;
        this.statusCheck = new BackupStatusCheck(this, this.app);
        this.systemSleepCheck = new SystemSleepCheck(this.app);

        // On Windows, any VSS snapshot still present is cleaned up before a backup can create a
        // new one.
        if (SystemProperties.isOs(Os.Windows)) {
            if (VolumeShadowService.getInstance().isAvailable()) {
                // clean up any leftover VSS snapshot
                VolumeShadowService.getInstance().cleanup();
            }
        }

        // add backup controller as observer of social model to get updates
        getApp().getModel().getSocial().addObserver(this);
        // Restore queue changes reach modelChanged, which then runs queueRestore to start or stop
        // restores.
        getApp().getModel().getRestoreQueue().addObserver(this);

        // The worker thread is named here; its polling loop is BackupConnectWorker.doWork.
        this.connectWorker = new BackupConnectWorker("BackupConnWrk");
        // history for audit trail
        this.history = new BackupHistoryMessages(this);

        // add checks to system watcher
        SystemWatcher.addSystemCheck(schedule);
        SystemWatcher.addSystemCheck(statusCheck);
        SystemWatcher.addSystemCheck(entityCheck);
        SystemWatcher.addSystemCheck(restoreCheck);
        SystemWatcher.addSystemCheck(systemSleepCheck);

        // initialize backup files logger
        FileHandlerParams backupFilesLog = app.getConfig().serviceBackup.backupFilesLog.getValue();
        // The directory for the configured file pattern is ensured before the handler is
        // initialised; the same is done for the restore log below. FileBackupDone and
        // FileBackupRetry events go to this logger.
        String pattern = backupFilesLog.getPattern();
        FileUtility.ensurePath(new File(pattern).getAbsolutePath());
        BackupFilesLogger.init(backupFilesLog);

        // initialize restore files logger
        FileHandlerParams restoreFilesLog = app.getConfig().serviceBackup.restoreFilesLog.getValue();
        // Only restores on BackupTarget entities are written to this logger, by the
        // FileRestoreDone and FileRestoreFailed handlers.
        String restorePattern = restoreFilesLog.getPattern();
        FileUtility.ensurePath(new File(restorePattern).getAbsolutePath());
        RestoreFilesLogger.init(restoreFilesLog);
    }

    public SystemSleepCheck getSystemSleepCheck() {
        return systemSleepCheck;
    }

    /**
     * Runs the entity check on demand, in addition to whatever SystemWatcher does with it.
     */
    public void performBackupEntityCheck() {
        entityCheck.performCheck();
    }

    /**
     * Peer agent hook: every IPeerBackupSetupMessage arriving on the session is dispatched through
     * a proxy to the matching receiveMessage overload of BackupSetupReceiver, which continues the
     * connect handshake.
     */
    public void startUp(Session session) throws AgentStartUpException {
        // Register the backup setup message types with the session.
        session.setMessageReceiver(new MessageReceiverProxy(new BackupSetupReceiver()), IPeerBackupSetupMessage.class);
    }

    /**
     * Nothing is registered per session beyond the receiver set in startUp, so there is nothing to
     * release.
     */
    public void tearDown(Session session) throws AgentTearDownException {
        // do nothing.
    }

    public boolean isHostedDestination() {
        return false;
    }

    /**
     * Gathers the identity this computer presents as a source to the target with the given guid:
     * user email, org name and ids, the model password, this computer's guid, the target guid, the
     * bytes of backup key 2 and the private data password flag. Backup key 2 is dereferenced
     * without a check, so the keys must already be loaded.
     */
    public BackupSourceIdentityProperties getBackupSourceIdentityProperties(long targetGuid) {
        ServiceModel model = getApp().getModel();
        User myUser = model.getSocial().getMyUser();
        String email = myUser.getEmail();
        String orgName = myUser.getOrgName();
        int orgId = myUser.getOrgId();
        int parentOrgId = myUser.getParentOrgId();
        String userPassword = model.getPassword();
        long guid = getSelf().getGuid();
        ServiceKeys keys = model.getKeys();
        byte[] dataKey = keys.getBackupKey2().getBytes();
        boolean privateDataPassword = keys.isPrivateDataPassword();
        BackupSourceIdentityProperties sourceProps = new BackupSourceIdentityProperties(email, orgName, orgId, parentOrgId, userPassword, guid, targetGuid,
                dataKey, privateDataPassword);
        return sourceProps;
    }

    public BackupSchedule getSchedule() {
        return schedule;
    }

    /**
     * Both conditions must hold: the superclass must allow it and the license must grant either
     * the peer or the hosted source permission. A null license gives false.
     */
    @Override
    public boolean isSourceBackupAllowed() {
        if (!super.isSourceBackupAllowed()) {
            return false;
        }
        return (getLicense() != null && (getLicense().isAuthorized("admin.backup.source.peer") || getLicense().isAuthorized(
                "admin.backup.source.hosted")));
    }

    /**
     * Order matters: the run window check comes first so the scan time is inside the schedule
     * before the superclass starts; keys, license and the computer lists then go to super.setUp,
     * and only after that are the copy queue, activity watcher, schedule and config listeners
     * attached. Any Throwable is logged and swallowed, so a failure part way leaves the later
     * steps undone without telling the caller.
     */
    public void setUp() {
        try {
            validateBackupConfig();

            ServiceModel sm = app.getModel();

            // Key 1 is decrypted with the fixed KEY1_PASSWORD; a missing key gives null, and null
            // is what super.setUp then receives. decryptBackupKey can later supply the keys and
            // call setUp again.
            byte[] key = (sm.getKeys().getBackupKey1() != null) ? sm.getKeys().getBackupKey1().getKey(SecurityKey.KEY1_PASSWORD) : null;
            byte[] ekey = (sm.getKeys().getBackupKey2() != null) ? sm.getKeys().getBackupKey2().getBytes() : null;
            ILicense lic = sm.getLicense();

            Collection<IBackupIdentity> availableTargetComputers = getAvailableTargetComputers();
            Collection<IBackupIdentity> possibleSourceComputer = getPossibleSourceComputers();
            super.setUp(lic, possibleSourceComputer, availableTargetComputers, this, key, ekey);

            // listen for copy job events
            sm.getCopyQueue().addListeners(listener);

            // Initialize the user activity watcher
            initActivityWatcher();
            initBackupSchedule();

            // Both checks run once right away so sleep and status are computed at startup instead
            // of waiting for SystemWatcher.
            systemSleepCheck.performCheck(); // touch
            statusCheck.performCheck(); // touch

            // Listen for UI property changes
            ServiceConfig config = app.getConfig();
            // Each config property is bound to a handleEvent overload at the end of the class:
            // warning and severe thresholds re-run the status check, bandwidth rates trigger
            // idleCheck, the run window readjusts the schedule, and a manifest path change re-runs
            // modelChanged. tearDown removes these six listeners.
            config.serviceBackup.minutesUntilWarning.addListener(listener, ServiceBackupConfig.Events.MinutesUntilWarningModifiedEvent.class);
            config.serviceBackup.minutesUntilSevere.addListener(listener, ServiceBackupConfig.Events.MinutesUntilSevereModifiedEvent.class);
            config.serviceBackup.highBandwidthRate.addListener(listener, ServiceBackupConfig.Events.HighBandwidthRateModifiedEvent.class);
            config.serviceBackup.lowBandwidthRate.addListener(listener, ServiceBackupConfig.Events.LowBandwidthRateModifiedEvent.class);
            config.serviceBackup.backupRunWindow.addListener(listener, ServiceBackupConfig.Events.BackupRunWindowModifiedEvent.class);
            config.serviceBackup.backup.manifestPath.addListener(listener, BackupConfig.Events.ManifestPathModifiedEvent.class);

            // clean any remnants of previous versions
            AlertModel alerts = sm.getAlerts();
            // The realtime watcher alert is cleared at each setup; watcherUnavailable adds a fresh
            // one if the watcher is still missing.
            alerts.remove(RealtimeWatcherAlert.GUID);
            sm.save();
        } catch (Throwable e) {
            log.log(Level.SEVERE, "Exception setting up BackupController! " + e, e);
        }
    }

    @Override
    public synchronized void enableBackup(boolean enable, BackupNotReadyCode notReadyCode) {
        if (enable) {
            // validate the config when we start BackupManager
            validateBackupConfig();
        }
        super.enableBackup(enable, notReadyCode);
    }

    /**
     * Keeps the scan time inside the run window: when CPRule says it falls outside, the scan time
     * is overwritten with the window's start time of day and the config is saved. For example, a
     * night-time window paired with a midday scan time ends with the scan time equal to the window
     * start.
     */
    private void validateBackupConfig() {
        RunWindow window = app.getConfig().serviceBackup.backupRunWindow.getValue();
        String scanTime = app.getConfig().serviceBackup.backup.scanTime.getValue();
        if (!CPRule.isScanTimeWithinBackupSchedule(window, scanTime)) {
            // scan time is not within the schedule, so move it to the schedule start and save the config
            app.getConfig().serviceBackup.backup.scanTime.setValue(window.getStartTimeOfDay());
            getApp().saveConfig();
        }
    }

    /**
     * Pushes the model's current license to the superclass so later permission checks there use
     * it.
     */
    public void licenseChanged() {
        ILicense lic = app.getModel().getLicense();
        super.setLicense(lic);
    }

    /**
     * Picks the activity driver by OS. With a driver, the watcher starts with the configured idle
     * delay and the controller assumes the user is active, so backups start at the low rate until
     * the watcher reports idle. Without one, idle() applies the high rate at once.
     */
    private void initActivityWatcher() {
        IUserActivityDriver activityDriver = null;
        if (SystemProperties.isOs(Os.Windows)) {
            activityDriver = new UserActivityDriver();
        } else if (SystemProperties.isOs(Os.Macintosh)) {
            activityDriver = new com.renrilin.os.mac.activity.UserActivityDriver();
        }

        if (activityDriver != null) {
            long userIdleDelay = app.getConfig().userIdleDelay.getValue();
            uaw = new UserActivityWatcher(activityDriver);
            uaw.addListener(this);
            // The configured idle delay is passed first; the other two values are passed to the
            // watcher as given.
            uaw.start(userIdleDelay, 1000L, 10000L);

            // assume the user is active at startup
            active();
        } else {
            idle();
        }
    }

    /**
     * Starts the schedule, applies the run window without forcing an immediate change, then
     * restores a pause saved by pause(): a stored resume time 10 minutes ahead of now pauses the
     * system for 10 more minutes. A stored 0, as written by resume(), is never greater than now,
     * so nothing is paused.
     */
    private void initBackupSchedule() {
        schedule.start(false);

        long now = Time.getNowInMillis();

        updateSchedule(false);

        // handle system wakeup
        long resumeTime = this.app.getModel().getAppState().getResumeSystemTime();
        if (resumeTime > now) {
            // pause the system until it expires
            schedule.pauseSystem(resumeTime - now, false);
        }

        schedule.performCheck();
    }

    @Override
    public void tearDown() {
        super.tearDown();

        if (uaw != null) {
            uaw.removeListener(this);
            uaw.stop();
        }

        // UI property changes
        ServiceConfig config = app.getConfig();
        config.serviceBackup.minutesUntilWarning.removeListener(listener);
        config.serviceBackup.minutesUntilSevere.removeListener(listener);
        config.serviceBackup.highBandwidthRate.removeListener(listener);
        config.serviceBackup.lowBandwidthRate.removeListener(listener);
        config.serviceBackup.backupRunWindow.removeListener(listener);
        config.serviceBackup.backup.manifestPath.removeListener(listener);
    }

    public LorbeTecService getApp() {
        return app;
    }

    /**
     * Filters the social model's computers through isPossibleBackupSource and wraps each match as
     * a BackupComputer with its capacity and manifest path.
     */
    private Collection<IBackupIdentity> getPossibleSourceComputers() {
        List<IBackupIdentity> sources = new ArrayList<IBackupIdentity>();

        SocialNetworkModel sm = app.getModel().getSocial();
        Collection<Computer> computers = sm.getComputers();
        for (Computer c : computers) {
            if (isPossibleBackupSource(c)) {
                BackupComputer bc = createBackupComputer(c);
                sources.add(bc);
            }
        }

        return sources;
    }

    /**
     * The checks run in a fixed order: a CPC is excluded even when it is this computer, this
     * computer is otherwise always included, a child that is an available target is included, and
     * any other computer is included only when its user is offered.
     */
    private boolean isPossibleBackupSource(Computer c) {
        // not a possible source if it is a CPC
        if (c.isCpc()) {
            return false;
        }

        // always a possible source if it is us
        if (c.isSelf()) {
            return true;
        }

        // possible source if it is our child and we are the target
        if (c.isChild() && c.isAvailableTarget()) {
            return true;
        }

        // possible source if it is offered
        return app.getModel().getSocial().getUser(c.getUserId()).isOffered();
    }

    /**
     * Same filtering for targets: this computer and every computer flagged as an available target.
     */
    private Collection<IBackupIdentity> getAvailableTargetComputers() {
        List<IBackupIdentity> targets = new ArrayList<IBackupIdentity>();

        Collection<Computer> computers = app.getModel().getSocial().getComputers();
        for (Computer c : computers) {
            if (isAvailableTarget(c)) {
                BackupComputer bc = createBackupComputer(c);
                targets.add(bc);
            }
        }

        return targets;
    }

    public boolean isAvailableTarget(Computer c) {
        if (c.isSelf()) {
            return true;
        }

        return c.isAvailableTarget();
    }

    /**
     * True only while the current manifest move is running and its source and target guids both
     * match this source's ids. The field is read once into a local so the null check and later
     * calls see the same job.
     */
    public boolean isBeingMoved(BackupSource backupSource) {
        SourceManifestCopyJob job = currentJob;
        if (job != null && job.isRunning() && job.getSourceGuid() == backupSource.getSourceId() && job.getTargetGuid() == backupSource.getTargetId()) {
            log.info("BackupSource is being moved. " + backupSource);
            return true;
        }

        return false;
    }

    @Override
    public void watcherUnavailable() {
        super.watcherUnavailable();

        ServiceModel sm = app.getModel();

        AlertModel alerts = sm.getAlerts();
        String osCode = SystemProperties.getOs().toString();
        log.info("Realtime file watcher is NOT AVAILABLE - osCode=" + osCode);
        alerts.add(new RealtimeWatcherAlert(osCode));
        sm.save();
        alerts.notifyObservers();
    }

    /**
     * Early returns: during a scan the stored status is kept, without source permission the status
     * is SAFE, and any in-use target that is backing up or complete makes it SAFE. Otherwise the
     * newest last-backup time across in-use targets is compared with the warning and severe
     * thresholds. The finally block logs the status and reason for every return path.
     */
    public CPRule.BackupStatus determineCurrentBackupStatus() {
        long now = Time.getNowInMillis();

        CPRule.BackupStatus newStatus = CPRule.BackupStatus.SAFE;
        String reason = "Unknown";
        String timestamps = null;

        try {
            StringBuilder times = new StringBuilder("BackupStatus lastCompletedCheckTimestamps are [ ");
            // While scanning, the stored status is returned unchanged so the value does not swing
            // during the scan.
            boolean scanning = getBackupPathsManager().isScanInProgress();
            if (scanning) {
                reason = "Scanning...";
                // assume the same status while scanning
                newStatus = app.getConfig().serviceBackup.backupStatus.get();
                return newStatus;
            }

            boolean result = isSourceBackupAllowed();
            if (!result) {
                reason = "No backup permissions.";
                return CPRule.BackupStatus.SAFE;
            }

            String targetIdPair = "";
            long lastBackupTime = Long.MIN_VALUE;
            List targets = getBackupTargets();
            for (int i = 0; i < targets.size(); i++) {
                BackupTarget target = (BackupTarget) targets.get(i);
                // Stats are initialised from the manifest for every target, before the in-use
                // check skips unused ones.
                BackupStats stats = target.getManifestMgr().initStats();
                if (!target.isUsingForBackup()) {
                    continue;
                }

                if (target.isBackingUp()) {
                    reason = "Active backup.";
                    return CPRule.BackupStatus.SAFE;
                } else if (CPRule.isBackupComplete(stats, scanning, false)) {
                    reason = "Backup complete.";
                    return CPRule.BackupStatus.SAFE;
                } else {
                    long targetLastBackupTime = target.getManifestMgr().getProperties().getLastBackupTimestamp();
                    // The id pair of the target with the newest timestamp is kept so the reason
                    // text names it.
                    if (lastBackupTime < targetLastBackupTime) {
                        lastBackupTime = targetLastBackupTime;
                        targetIdPair = target.getIdPair();
                    }
                    times.append(target.getIdPair()).append("=").append(
                            targetLastBackupTime > 0 ? com.renrilin.utils.Time.getTimeString(targetLastBackupTime) : "" + targetLastBackupTime).append(
                            ", ");
                }
            }

            times.append(" ]");

            // With no in-use target the time stays Long.MIN_VALUE; any time below this constant
            // counts as no usable backup and the status stays SAFE.
            if (lastBackupTime < 1160788137605L /* arbitrary old date */) {
                // no destination has a plausible last backup time yet
                newStatus = CPRule.BackupStatus.SAFE;

                // A newest timestamp of exactly -1 gives the not-yet-started reason; any other
                // value below the cut-off, including Long.MIN_VALUE, gives the no-destination
                // reason.
                if (lastBackupTime == -1) {
                    reason = "Backup hasn't yet started on any destinations.";
                } else {
                    reason = "No backup destination selected.";
                }
            } else {
                int sleep = systemSleepCheck.getSleepMinutes();
                // Sleep minutes are subtracted so time spent asleep does not age the backup.
                // Example: last backup 200 minutes ago with 50 sleep minutes gives 150; with
                // warning 120 and severe 360 that is WARNING, and at 400 minutes it would be
                // SEVERE.
                int minutes = (int) ((now - lastBackupTime) / Time.MINUTE) - sleep;
                int warning = getApp().getConfig().serviceBackup.minutesUntilWarning.getValue();
                int severe = getApp().getConfig().serviceBackup.minutesUntilSevere.getValue();
                if (minutes < warning) {
                    newStatus = CPRule.BackupStatus.SAFE;
                } else if (minutes < severe) {
                    newStatus = CPRule.BackupStatus.WARNING;
                } else {
                    newStatus = CPRule.BackupStatus.SEVERE;
                }

                String elapsedDuration = Time.getElapsedTimeString(minutes * Time.MINUTE);
                String warningDuration = Time.getElapsedTimeString(warning * Time.MINUTE);
                String severeDuration = Time.getElapsedTimeString(severe * Time.MINUTE);
                String sleepDuration = Time.getElapsedTimeString(sleep * Time.MINUTE);
                // Argument index 4 is the target id pair, so the message reads with the target
                // first even though it is passed last.
                reason = MessageFormat.format("Last backup between {4} was {0} ago  " + "(warning={1}, severe={2}, sleep={3}).", elapsedDuration,
                        warningDuration, severeDuration, sleepDuration, targetIdPair);
                timestamps = times.toString();
            }
        } catch (Throwable e) {
            log.log(Level.WARNING, "Unable to properly determine backup status, " + e.toString(), e);
        } finally {
            log.log(Level.INFO, "BackupStatus is {0}.  {1}", new Object[] { newStatus, reason });
            if (timestamps != null) {
                log.log(Level.INFO, timestamps);
            }
        }
        return newStatus;
    }

    /**
     * Returns -1 when no target is in use, the current time as soon as an in-use target is backing
     * up, and otherwise the newest last-backup timestamp from the targets' current stats.
     */
    public long getLastBackupTimestamp() {
        long lastBackupTime = -1;
        List targets = getBackupTargets();
        for (int i = 0; i < targets.size(); i++) {
            BackupTarget target = (BackupTarget) targets.get(i);
            BackupStats stats = target.getStats();
            if (!target.isUsingForBackup()) {
                continue;
            }

            if (target.isBackingUp()) {
                // we're running a backup now so we are up-to-date.
                return Time.getNowInMillis();
            }

            if (lastBackupTime < stats.getLastBackupTimestamp()) {
                lastBackupTime = stats.getLastBackupTimestamp();
            }
        }

        return lastBackupTime;
    }

    /**
     * Builds the status bar summary as activity flags: 64 when authorised, 4 when the schedule
     * runs, 16 while scanning, 32 when any target validates, 1 when an in-use target backs up, 8
     * for the first remote-restoring target and 2 for the first source receiving a backup.
     */
    public BackupStatsSummary getBackupStatsSummary() {
        BackupStatsSummary summary = new BackupStatsSummary();

        if (this.app.getModel().isAuthorized()) {
            summary.addActivities(64);
        }
        if (schedule.isRunning()) {
            summary.addActivities(4);
        }
        if (getBackupPathsManager().isScanInProgress()) {
            summary.addActivities(16);
        }
        summary.setResumeSystemTime(schedule.getResumeSystemTime());
        summary.setSystemBusy(schedule.isSystemBusy());
        summary.setScanStats(getBackupPathsManager().getScanStats());

        // Chooses whose stats are shown: index 0 (if in use) first, then a later in-use target
        // with fewer known remaining files, and a backing-up target wins outright because flag 1
        // then blocks all later targets. Example: A with 500 and B with 20 remaining, neither
        // backing up, shows B. A remaining count of -1 is unknown and never lowers leastTodo.
        int leastTodo = Integer.MAX_VALUE;
        List targets = getBackupTargets();
        for (int i = 0; i < targets.size(); i++) {
            BackupTarget tgt = (BackupTarget) targets.get(i);
            BackupStats tgtStats = tgt.getStats();
            if (tgt.isValidating()) {
                summary.addActivities(32);
            }

            if (!summary.isActivities(1) && tgt.isUsingForBackup()) {
                if (tgt.isBackingUp()) {
                    summary.addActivities(1);
                }

                int remaining = tgtStats.getNumRemainingFilesToBackup();
                if (i == 0 || summary.isActivities(1) || (remaining < leastTodo && remaining > -1)) {
                    if (tgtStats.getNumRemainingFilesToBackup() > -1) {
                        leastTodo = tgtStats.getNumRemainingFilesToBackup();
                    }
                    summary.setBackupStats(tgtStats, getLicense());
                }
            }

            // The last backup time is the newest across all targets, in use or not.
            if (summary.getLastBackupTime() < tgtStats.getLastBackupTimestamp()) {
                summary.setLastBackupTime(tgtStats.getLastBackupTimestamp());
            }

            if (tgt.isRemoteRestoring() && !summary.isActivities(8)) {
                summary.addActivities(8);
                summary.setRestoringFromComputer(tgt.getTargetId());
            }
        }

        // The status comes from the stored config value, last written by the status check, not
        // recomputed here.
        CPRule.BackupStatus sts = app.getConfig().serviceBackup.backupStatus.get();
        summary.setBackupStatus(sts);

        // Only the first source found backing up is named as the receiving computer.
        List sources = getBackupSources();
        for (int i = 0; i < sources.size(); i++) {
            BackupSource src = (BackupSource) sources.get(i);
            if (src.isBackingUp()) {
                summary.addActivities(2);
                summary.setReceivingComputer(src.getSourceId());
                break;
            }
        }

        return summary;
    }

    /**
     * Resend messages intended for the specific recipient (e.g the requesting UI of the system).
     */
    public void resendMessages(IMessage request) {
        // Everything is sent to the requesting UI only: a started message per connected target
        // that is backing up or restoring and per connected source that is receiving, then either
        // scan-started or the latest scan stats.
        log.entering("BackupController", "resendBackupMessages");

        List<BackupTarget> targets = getBackupTargets();
        for (int i = 0; i < targets.size(); i++) {
            BackupTarget tgt = targets.get(i);
            if (!tgt.isConnected()) {
                continue;
            }

            if (tgt.isBackingUp()) {
                getApp().getUI().sendMessage(request, new BackupStartedMessage(tgt.getSourceId(), tgt.getTargetId(), true));
            }

            if (tgt.isRemoteRestoring()) {
                getApp().getUI().sendMessage(request, new RestoreStartedMessage(tgt.getSourceId(), tgt.getTargetId(), true));
            }
        }

        List<BackupSource> sources = getBackupSources();
        for (int i = 0; i < sources.size(); i++) {
            BackupSource src = sources.get(i);
            if (src.isConnected()) {
                if (src.isBackingUp()) {
                    getApp().getUI().sendMessage(request, new BackupStartedMessage(src.getSourceId(), src.getTargetId(), false));
                }
            }
        }

        if (getBackupPathsManager().isScanInProgress()) {
            getApp().getUI().sendMessage(request, new ScanStartedMessage());
        } else {
            ScanStats scanStats = getBackupPathsManager().getScanStats();
            if (scanStats != null) {
                getApp().getUI().sendMessage(request, new ScanStatsMessage(scanStats));
            } else {
                log.warning("No scan stats!");
            }
        }
    }

    @Override
    public void start() {
        super.start();

        if (!this.connectWorker.isRunning()) {
            this.connectWorker.start();
        }
        app.getUI().sendBackupStatsSummary();
    }

    @Override
    public void stop() {
        // The worker is stopped after the superclass so no reconnect attempt races the shutdown;
        // the UI summary is then refreshed.
        super.stop();

        connectWorker.stop();
        app.getUI().sendBackupStatsSummary();
    }

    /**
     * The resume time is saved in the app state before pausing, so initBackupSchedule can reapply
     * the remaining pause after a restart. Example: a 3600000 ms pause stores now plus one hour.
     */
    public void pause(long durationInMillis) {
        app.getModel().getAppState().setResumeSystemTime(Time.getNowInMillis() + durationInMillis);
        app.getModel().save();
        getSchedule().pauseSystem(durationInMillis, true);

        // this message is sent to reflect the paused status in the status bar
        app.getUI().sendBackupStatsSummary();
    }

    /**
     * Only acts when the schedule is paused; the stored resume time is reset to 0 so a restart
     * does not reapply the pause.
     */
    public void resume() {
        BackupSchedule sch = getSchedule();
        if (sch.isSystemPaused()) {
            app.getModel().getAppState().setResumeSystemTime(0);
            app.getModel().save();
            sch.resumeSystem(true);

            app.getUI().sendBackupStatsSummary();
        }
    }

    @Override
    public void setRequestedBackupTarget(Long guid) {
        super.setRequestedBackupTarget(guid);
    }

    public void resetBackupStatusCheck() {
        statusCheck.performCheck();
    }

    /**
     * A null entity stands for scan activity. The status check runs only for scans and for targets
     * that are backing up; events on sources only refresh stats, which keeps the checks down
     * during heavy file activity. A single entity sends its own stats; a scan sends all of them.
     */
    private void backupActivity(BackupEntity entity) {
        if (entity == null || (entity.isBackupTarget() && entity.isBackingUp())) {
            // only run the status check for scan activity or an active backup to a target;
            // otherwise just send the stats. This throttles the number of checks when there
            // is a lot of file backup activity.
            statusCheck.performCheck();
        }
        if (entity != null) {
            app.getUI().sendBackupStats(null, entity);
        } else {
            app.getUI().sendAllBackupStats();
        }
        app.getUI().sendBackupStatsSummary();
    }

    /******************************************** Restore *****************************************/

    public void addRestore(RestoreJob job) {
        // Rejects an unknown target and a hosted target without the hosted permission, both by
        // RuntimeException. A job whose target is this computer is wrapped as a SecureRestoreJob,
        // which queueRestore relies on when it casts before starting the local restore. The model
        // is saved after the job is queued.
        RestoreJob queuedJob = job;
        Computer target = app.getModel().getSocial().getComputer(queuedJob.getTargetId());
        if (target == null) {
            throw new RuntimeException("Unable to restore, unknown target=" + queuedJob.getTargetId());
        }

        if (target.isHost() && !app.getModel().getLicense().isAuthorized("admin.backup.hosted")) {
            throw new RuntimeException("Unable to restore, permission denied. " +
                    "Must have admin.backup.hosted");
        }

        if (queuedJob.getTargetId() == app.getGuid()) {
            queuedJob = new SecureRestoreJob(queuedJob);
        }

        app.getModel().getRestoreQueue().add(queuedJob);
        app.getModel().save();
    }

    public void removeRestore(long id) {
        ServiceModel model = app.getModel();
        model.getRestoreQueue().remove(id);
        model.save();
    }

    /**
     * Clears the resume time so the job can run. The requested id is set only around
     * notifyObservers, so queueRestore, reached through modelChanged, sees this job as requested
     * and stops or skips other jobs on the same source or target; it is reset to 0 afterwards.
     */
    public synchronized void startRestore(long id) {
        ServiceModel model = app.getModel();
        RestoreJob job = model.getRestoreQueue().get(id);
        job.setResumeTime(0);

        // The requested restore id must be set while the observers are notified
        model.getRestoreQueue().setRequestedRestoreId(id);
        model.getRestoreQueue().notifyObservers();
        model.getRestoreQueue().setRequestedRestoreId(0);

        model.save();
    }

    /**
     * Pushes the resume time to Long.MAX_VALUE, saves, then notifies observers so queueRestore can
     * stop a running restore that isAvailable no longer accepts.
     */
    public void stopRestore(long id) {
        ServiceModel model = app.getModel();
        RestoreJob job = model.getRestoreQueue().get(id);
        job.setResumeTime(Long.MAX_VALUE);

        model.save();
        model.getRestoreQueue().notifyObservers();
    }

    /********************************************** Handle Events ***********************************************/

    @Override
    public void handleEvent(FileBackupDoneEvent event) {
        super.handleEvent(event);
        BackupFilesLogger.info(event);
    }

    @Override
    public void handleEvent(FileBackupRetryEvent event) {
        super.handleEvent(event);
        BackupFilesLogger.warning(event);
    }

    @Override
    public void handleEvent(FileRestoreDoneEvent event) {
        super.handleEvent(event);

        // log only restores to our remote targets
        if (event.getBackupEntity() instanceof BackupTarget) {
            RestoreFilesLogger.info(event);
        }
    }

    @Override
    public void handleEvent(FileRestoreFailedEvent event) {
        super.handleEvent(event);

        // log only restores to our remote targets
        if (event.getBackupEntity() instanceof BackupTarget) {
            RestoreFilesLogger.warning(event);
        }
    }

    /**
     * A scan start is treated as activity with no entity, which runs the status check and sends
     * all stats, then is recorded in the history.
     */
    public void handleEvent(ScanStartedEvent event) {
        app.getUI().sendScanStarted();
        backupActivity(null);
        history.scanStarted();
    }

    /**
     * The history records whether the scan completed along with its final stats.
     */
    public void handleEvent(ScanStoppedEvent event) {
        app.getUI().sendScanStopped();
        backupActivity(null);
        history.scanStopped(event.isCompleted(), event.getScanStats());
    }

    /**
     * Only forwards the new scan stats to the UI; no status check is run for these frequent
     * updates.
     */
    public void handleEvent(ScanStatsChangedEvent event) {
        app.getUI().sendScanStats(null, event.getScanStats());
    }

    @Override
    public void handleEvent(ArchiveMaintenanceEvent event) {
        super.handleEvent(event);
        BackupEntity entity = event.getBackupEntity();
        app.getUI().sendBackupStats(null, entity);
        history.maintainArchive(entity, event.getStats());
    }

    @Override
    public void handleEvent(CacheMaintenanceEvent event) {
        super.handleEvent(event);
        BackupEntity entity = event.getBackupEntity();
        app.getUI().sendBackupStats(null, entity);
    }

    @Override
    public void handleEvent(BackupReadyEvent event) {
        super.handleEvent(event);
        app.getUI().sendBackupStats(null, event.getBackupEntity());
    }

    /**
     * The history always records the corruption. An alert goes to the CPC only for entities that
     * are not backup targets, that is the sources whose archives this computer stores.
     */
    public void handleEvent(CorruptionDetectedEvent event) {
        BackupEntity entity = event.getBackupEntity();
        history.corruptionDetected(entity, event.getTimestamp(), event.getNumFilesRemoved(), event.getNumBadBlocks());

        if (!entity.isBackupTarget()) {
            BackupArchiveCorruptionAlert alert = new BackupArchiveCorruptionAlert(entity.getSourceId(), entity.getTargetId(), event.getTimestamp(),
                    event.getNumFilesRemoved(), event.getNumBadBlocks());

            log.info("CorruptionDetectedEvent SENDING alert to CPC - " + alert);
            app.getPeer().sendCPCAlert(alert);
        }
    }

    @Override
    public void handleEvent(UsingForBackupEvent event) {
        super.handleEvent(event);
        if (event.isUsing()) {
            sendLastConnectedToAuthority(event.getBackupEntity().getTargetId(), true);
        }
    }

    /**
     * The sleep check is reset on every backup start, stop and completion; the UI, stats and
     * history follow.
     */
    @Override
    public void handleEvent(BackupStartedEvent event) {
        super.handleEvent(event);
        systemSleepCheck.reset();
        app.getUI().sendBackupStarted(event.getBackupEntity());
        backupActivity(event.getBackupEntity());
        history.backupStarted(event.getBackupEntity());
    }

    @Override
    public void handleEvent(BackupStoppedEvent event) {
        super.handleEvent(event);
        systemSleepCheck.reset();
        app.getUI().sendBackupStopped(event.getBackupEntity());
        backupActivity(event.getBackupEntity());
        history.backupStopped(event.getBackupEntity(), false, event.getStopReasonCode(), event.getRetries());
        // Wakes every thread in waitForEntityToStop so it re-checks the entity. If interrupted
        // while acquiring the lock no signal is sent and waiters rely on their timed await; the
        // isHeldByCurrentThread check avoids unlocking a lock that was never taken.
        try {
            entityStoppedLock.lockInterruptibly();
            entityStoppedCondition.signalAll();
        } catch (InterruptedException e) {
            // ignore
        } finally {
            if (entityStoppedLock.isHeldByCurrentThread()) {
                entityStoppedLock.unlock();
            }
        }
    }

    /**
     * Completion is recorded as a stop with completed set and no stop code, then waiters are
     * signalled the same way as for a stop.
     */
    @Override
    public void handleEvent(BackupCompletedEvent event) {
        super.handleEvent(event);
        systemSleepCheck.reset();
        app.getUI().sendBackupCompleted(event.getBackupEntity());
        backupActivity(event.getBackupEntity());
        history.backupStopped(event.getBackupEntity(), true, BackupStopCode.NONE, event.getRetries());
        try {
            entityStoppedLock.lockInterruptibly();
            entityStoppedCondition.signalAll();
        } catch (InterruptedException e) {
            // ignore
        } finally {
            if (entityStoppedLock.isHeldByCurrentThread()) {
                entityStoppedLock.unlock();
            }
        }
    }

    @Override
    public void handleEvent(RestoreStartedEvent event) {
        super.handleEvent(event);
        BackupEntity entity = event.getBackupEntity();
        app.getUI().sendRestoreStarted(entity);
        app.getUI().sendBackupStats(null, entity);
        app.getUI().sendBackupStatsSummary();
        history.restoreStarted(entity, event.getRestoreJob());

        if (entity instanceof BackupTarget) {
            sendRestoreStatusToAuthority((BackupTarget) entity, false, event.getRestoreJob());
        }
    }

    /**
     * Skips silently when there is no connected authority target, and when the restoring target is
     * the authority itself. Send failures are only logged at fine level.
     */
    private final void sendRestoreStatusToAuthority(BackupTarget target, boolean completed, RestoreJob job) {
        BackupTarget authorityTarget = getAuthorityBackupTarget();
        if (authorityTarget != null && authorityTarget.isConnected()) {
            // do not report restores from the authority to itself
            if (target.getTargetId() != authorityTarget.getTargetId()) {
                try {
                    authorityTarget.sendMessage(new CPCRestoreStatusMessage(completed, job));
                } catch (Exception e) {
                    if (fine()) {
                        log.fine("Exception sending restore status to CPC - completed=" + completed + ", " + "job=" + job);
                    }
                }
            }
        }
    }

    /**
     * The authority target is the backup target whose id equals the CPC guid; null when no such
     * target exists.
     */
    private final BackupTarget getAuthorityBackupTarget() {
        BackupTarget authorityTarget = getBackupTarget(getApp().getCPC().getGuid());
        return authorityTarget;
    }

    @Override
    public void handleEvent(RestoreStoppedEvent event) {
        super.handleEvent(event);

        RestoreJob job = app.getModel().getRestoreQueue().get(event.getRestoreStats().getRestoreId());
        if (job != null) {
            app.getModel().save();
            app.getModel().getRestoreQueue().notifyObservers();
        }

        BackupEntity entity = event.getBackupEntity();
        app.getUI().sendRestoreStopped(entity, event.getRestoreStats(), event.getRestoreJob());
        app.getUI().sendBackupStats(null, entity);
        app.getUI().sendBackupStatsSummary();
        // Completion and resume time come from the event's job, which may differ from the queued
        // copy looked up above.
        history.restoreStopped(entity, event.getRestoreStats(), event.getRestoreJob().isCompleted(), event.getRestoreJob().getResumeTime());

        if (entity instanceof BackupTarget && job != null && job.isCompleted()) {
            sendRestoreStatusToAuthority((BackupTarget) entity, true, job);
        }

        // next, in queue
        queueRestore();

        try {
            entityStoppedLock.lockInterruptibly();
            entityStoppedCondition.signalAll();
        } catch (InterruptedException e) {
            // ignore
        } finally {
            if (entityStoppedLock.isHeldByCurrentThread()) {
                entityStoppedLock.unlock();
            }
        }
    }

    /**
     * Validation start only refreshes the entity's stats in the UI, without calling the
     * superclass.
     */
    public void handleEvent(ManifestValidationStartedEvent event) {
        BackupEntity backupEntity = event.getBackupEntity();
        app.getUI().sendBackupStats(null, backupEntity);
    }

    @Override
    public void handleEvent(ManifestValidationDoneEvent event) {
        super.handleEvent(event);
        BackupEntity backupEntity = event.getBackupEntity();
        app.getUI().sendBackupStats(null, backupEntity);
    }

    @Override
    public void handleEvent(OutOfSpaceEvent event) {
        // The history records the shortage only when stats are attached; the UI stats refresh
        // either way.
        super.handleEvent(event);
        BackupEntity backupEntity = event.getBackupEntity();
        OutOfSpaceStats oos = event.getOutOfSpaceStats();
        if (oos != null) {
            history.outOfSpace(backupEntity, oos);
        }
        app.getUI().sendBackupStats(null, backupEntity);
    }

    @Override
    public void handleEvent(BackupNotReadyEvent event) {
        super.handleEvent(event);
        BackupEntity backupEntity = event.getBackupEntity();
        // record the not-ready history only for entities used for backup
        if (backupEntity.isUsingForBackup()) {
            this.history.backupNotReady(backupEntity, event.getNotReadyCode());
        }
        app.getUI().sendBackupStats(null, backupEntity);
    }

    /**
     * The four query events only forward their query data and results to the UI.
     */
    public void handleEvent(ChildrenFileVersionsEvent event) {
        app.getUI().sendChildrenFileVersions(event.getBackupQueryData(), event.getFileVersionSet());
    }

    public void handleEvent(AllVersionsEvent event) {
        app.getUI().sendAllVersions(event.getBackupQueryData(), event.getVersionSet());
    }

    public void handleEvent(SearchFileVersionsEvent event) {
        app.getUI().sendSearchFileVersions(event.getBackupQueryData(), event.getFileVersionSet());
    }

    public void handleEvent(FileContentsEvent event) {
        app.getUI().sendFileContents(event.getBackupQueryData(), event.getFileContents());
    }

    /**
     * Logs the error with its stack trace and a thread dump, runs the dump all command for
     * diagnostics, then restarts the service; the dump runs before the restart so the state is
     * still captured.
     */
    public void handleEvent(OutOfMemoryEvent event) {
        Object source = event.getSource();
        OutOfMemoryError oom = event.getOutOfMemoryError();
        String message = event.getMessage();

        // log the error with its stack trace
        StringWriter oomStack = new StringWriter();
        PrintWriter p = new PrintWriter(oomStack, true);
        oom.printStackTrace(p);
        String m = "OutOfMemoryError occurred...RESTARTING! " + "message=" + message + ", source=" + source + ", oomStack=" + oomStack;
        log.log(Level.SEVERE, m, new DebugException(m, "stack dump=" + ThreadUtils.dumpThreads(true)));

        // dump diagnostics before restarting
        getApp().runCommand("dump all");

        getApp().restart();
    }

    /**
     * Stats changes only refresh the UI for that entity.
     */
    public void handleEvent(BackupStatsChangedEvent event) {
        BackupEntity entity = event.getBackupEntity();
        app.getUI().sendBackupStats(null, entity);
    }

    /**
     * Usage stats go to the authority only when the event asks for it and the entity is a target;
     * send failures are only logged at fine level.
     */
    public void handleEvent(BackupUsageStatsEvent event) {
        BackupEntity entity = event.getBackupEntity();
        if (event.isSendToAuthority() && (entity instanceof BackupTarget)) {
            BackupTarget authorityTarget = getAuthorityBackupTarget();
            if (authorityTarget != null) {
                try {
                    authorityTarget.sendMessage(new BackupUsageStatsMessage(event.getBackupUsageStats()));
                } catch (Exception e) {
                    if (fine()) {
                        log.fine("Exception sending backup usage stats to CPC - usageStats=" + event.getBackupUsageStats());
                    }
                }
            }
        }
    }

    /**
     * Sends only for authorised, in-use targets while a connected authority target has a session.
     * Unless forced, the time of the last send is kept in that session per target, so a new
     * session starts empty. Example: sent at minute 0, a call at minute 30 is skipped and one at
     * minute 61 goes out.
     */
    public final void sendLastConnectedToAuthority(long targetGuid, boolean forceSend) {
        BackupTarget target = getBackupTarget(targetGuid);
        if (target != null && target.isAuthorized() && target.isUsingForBackup()) {
            BackupTarget authorityTarget = getAuthorityBackupTarget();
            if (authorityTarget != null && authorityTarget.isConnected()) {
                try {
                    Session s = authorityTarget.getSession();
                    if (s != null) {
                        long now = System.currentTimeMillis();
                        boolean okToSend = false;
                        if (forceSend) {
                            okToSend = true;
                        } else {
                            Long prevLastConn = getLastConnectedTime(s, targetGuid);
                            if (prevLastConn == null || (now - prevLastConn) > LAST_CONNECTED_FREQUENCY) {
                                okToSend = true;
                            }
                        }

                        if (okToSend) {
                            authorityTarget.sendMessage(new CPCBackupLastConnectedMessage(targetGuid));
                            setLastConnectedTime(s, targetGuid, now);
                        }
                    }
                } catch (Exception e) {
                    if (fine()) {
                        log.fine("Exception sending last connected to CPC - targetGuid=" + targetGuid);
                    }
                }
            }
        }
    }

    /**
     * Called by the activity watcher when the user becomes active; the logged values are the low
     * rate and active throttle setting that setActive will apply.
     */
    public final void active() {
        log.info("UAW:: User is ACTIVE... lowBandwidth=" + getLowBandwidth() + " B/s, activeThrottleRate="
                + getConfig().activeThrottleRate.getValue());
        setActive();
    }

    /**
     * Called by the activity watcher when the user goes idle; passes false so the idle state is
     * not forced.
     */
    public final void idle() {
        log.info("UAW:: User is IDLE... highBandwidth=" + getHighBandwidth() + " B/s, idleThrottleRate=" + getConfig().idleThrottleRate.getValue());
        // user is in-active
        setIdle(false);
    }

    @Override
    public void setActive() {
        if (uaw != null) {
                if (!forceIdle) {
                    super.setActive();
                    int lowRate = getLowBandwidth();
                    // set the send rate directly
                    super.setSendRateLimit(lowRate);

                    // If active throttle rate is 0 then the system is
                    // considered 'busy'.
                    boolean busy = getConfig().activeThrottleRate.getValue().intValue() == 0;
                    schedule.setSystemBusy(busy);
                } else {
                    log.info("Force idle mode is on.");
                }
        } else {
            log.finer("UserActivityWatcher is DISABLED.");
        }
    }

    @Override
    public void setIdle(boolean force) {
        super.setIdle(force);
        int highRate = getHighBandwidth();
        // set the send rate directly
        super.setSendRateLimit(highRate);

        schedule.setSystemBusy(false);
    }

    /**
     * Sets the flag before setIdle so later activity reports cannot switch back to the low rate.
     */
    public void forceIdle() {
        log.info("UI:: FORCE IDLE... highBandwidth=" + getHighBandwidth() + " B/s, idleThrottleRate=" + getConfig().idleThrottleRate.getValue());
        forceIdle = true;
        setIdle(true);
    }

    /**
     * Clears the flag and applies the active settings right away; later watcher reports then
     * switch between active and idle again.
     */
    public void autoIdle() {
        log.info("UI:: AUTO IDLE... lowBandwidth=" + getLowBandwidth() + " B/s, activeThrottleRate=" + getConfig().activeThrottleRate.getValue());
        forceIdle = false;
        setActive();
    }

    /**
     * Converts the configured kilobytes per second to bytes: 50.0 gives 51200. A negative setting
     * becomes 0, and a site-local backup entity also forces 0.
     */
    private int getHighBandwidth() {
        float rateInKiloBytes = app.getConfig().serviceBackup.highBandwidthRate.getValue();
        int highRate = (int) (1024 * rateInKiloBytes);

        if (highRate < 0) {
            highRate = 0; // unthrottled
        }

        // override config so do not throttle when target is site local
        if (isCurrentBackupEntitySiteLocal()) {
            log.finer("getHighBandwidth(): Target is LOCAL. Using unlimited bandwidth.");
            highRate = 0;
        }

        return highRate;
    }

    /**
     * Converts the configured rate the same way. A negative setting uses a quarter of the average
     * send rate with a floor of 16384: an average of 200000 gives 50000, an average of 40000 gives
     * 10000 and is raised to 16384. A site-local backup entity forces 0.
     */
    private int getLowBandwidth() {
        float rateInKiloBytes = app.getConfig().serviceBackup.lowBandwidthRate.getValue();
        int lowRate = (int) (1024 * rateInKiloBytes);

        if (lowRate < 0) {
            // a negative rate means use 25% of the average send rate, but no less than the minimum
            int minRate = 2 * 8 * 1024; // 16 KB
            double avg = super.getAverageSendRate();
            lowRate = (int) (avg * 0.25);
            if (lowRate < minRate) {
                lowRate = minRate;
            }
        }

        // override config so do not throttle when target is site local
        if (isCurrentBackupEntitySiteLocal()) {
            log.finer("getLowBandwidth(): Target is LOCAL. Using unlimited bandwidth.");
            lowRate = 0;
        }
        return lowRate;
    }

    /**
     * With the realtime permission the next backup is now plus the watcher no-activity interval;
     * with an always-run window it is now plus one day; otherwise it is the next occurrence of the
     * window's start time. The license is dereferenced without a check.
     */
    public final long getNextBackupTimestamp() {
        long now = System.currentTimeMillis();
        long next;
        ILicense lic = getLicense();
        ServiceConfig config = getApp().getConfig();
        if (lic.isAuthorized("admin.backup.realtime")) {
            long changedFileDelay = config.serviceBackup.backup.watcherNoActivityInterval.getValue();
            next = now + changedFileDelay;
            log.info("getNextBackupTimestamp(): REAL-TIME" + "; RULE: 'next = now + changedFileDelay'" + "; next=" + new Date(next) + ", changedFileDelay="
                    + changedFileDelay + ", now=" + new Date(now));
        } else {
            RunWindow runWindow = config.serviceBackup.backupRunWindow.getValue();

            if (runWindow.isAlwaysRun()) {
                next = now + Time.DAY;
                log.info("getNextBackupTimestamp(): BASIC; RUN ALWAYS" + "; RULE: 'next = now + Time.DAY'" + "; next=" + new Date(next) + ", now="
                        + new Date(now));
            } else {
                String startTimeOfDay = runWindow.getStartTimeOfDay();
                next = getFutureDate(startTimeOfDay, now);
                log.info("getNextBackupTimestamp(): BASIC; SCHEDULE" + "; RULE: 'next = getFutureDate(startTimeOfDay, now)'" + "; next=" + new Date(next)
                        + ", now=" + new Date(now) + ", startTimeOfDay=" + startTimeOfDay);
            }
        }
        return next;
    }

    /**
     * Adjust all backup targets next backup time based on the <code>RunWindow</code> specified by the user. The following rules are used:
     *
     * <ul>
     * <li>realtime -- do nothing</li>
     * <li>schedule always -- do nothing</li>
     * <li>schedule -- set next backup to be the schedule + time of day</li>
     * </ul>
     *
     */
    private void adjustNextBackupTimestamp() {
        // Without the realtime permission and with a timed window, the next start time is computed
        // once and written to each in-use target's manifest client properties and live stats, and
        // the UI stats are refreshed. A store failure on one target is logged and the loop
        // continues with the rest.
        ILicense lic = getLicense();
        if (!lic.isAuthorized("admin.backup.realtime")) {
            ServiceConfig config = getApp().getConfig();

            RunWindow runWindow = config.serviceBackup.backupRunWindow.getValue();
            if (!runWindow.isAlwaysRun()) {
                String startTimeOfDay = runWindow.getStartTimeOfDay();
                long now = System.currentTimeMillis();
                long next = getFutureDate(startTimeOfDay, now);
                log.info("adjustNextBackupTimestamp(): Adjusting next backup time because of a schedule change."
                        + " BASIC; SCHEDULE; RULE: 'next = getFutureDate(startTimeOfDay, now)'" + "; next=" + new Date(next) + ", now=" + new Date(now)
                        + ", startTimeOfDay=" + startTimeOfDay + ", runWindow=" + runWindow);

                // update all targets that are using for backup
                List<BackupTarget> targets = getBackupTargets();
                for (BackupTarget target : targets) {
                    if (target.isUsingForBackup()) {
                        try {
                            BackupClientProperties props = target.getManifestMgr().getClientProperties();
                            props.setNextBackupTimestamp(next).store();

                            BackupStats stats = target.getStats();
                            stats.setNextBackupTimestamp(next);

                            getApp().getUI().sendBackupStats(null, target);
                        } catch (IOException e) {
                            DebugException d = new DebugException("Exception adjusting next backup timestamp! " + target + ", " + e, e);
                            log.log(Level.WARNING, d.getMessage(), d);
                        }
                    }
                }
            }
        }
    }

    /**
     * On a start time that cannot be parsed, the warning is logged and the fallback is the given
     * time plus one day.
     */
    private long getFutureDate(String startTimeOfDay, long time) {
        try {
            Date nextStartDate = Time.getFutureDate(startTimeOfDay, new Date(time));
            return nextStartDate.getTime();
        } catch (ParseException e) {
            DebugException d = new DebugException("Exception getting future date! " + "startTimeOfDay=" + startTimeOfDay + ", " + e, e);
            log.log(Level.WARNING, d.getMessage(), d);
            return time + Time.DAY;
        }
    }

    @Override
    public void log() {
        super.log();
        schedule.log();
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(com.renrilin.utils.LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");

        buffer.append(super.toString());

        buffer.append(" ]");
        return buffer.toString();
    }

    // PRIVATE METHODS

    private void updateSchedule(boolean immediately) {
        RunWindow runWindow = app.getConfig().serviceBackup.backupRunWindow.getValue();
        if (runWindow == null) {
            runWindow = new RunWindow();
        }

        if (runWindow.isAlwaysRun()) {
            schedule.setScheduleAlways(immediately);
        } else {
            String start = runWindow.getStartTimeOfDay();
            String end = runWindow.getEndTimeOfDay();
            if (com.renrilin.utils.LangUtils.hasValue(start) && com.renrilin.utils.LangUtils.hasValue(end)) {
                try {
                    schedule.setSchedule(start, end, immediately);
                } catch (ParseException e) {
                    log.log(Level.WARNING, "Unable to update schedule, invalid time format. " + e.getMessage(), e);
                }
            } else {
                log.log(Level.WARNING, "Invalid schedule; start=" + start + ", end=" + end);
            }
        }
    }

    /**
     * Returns all computers that are related to a given source.
     */
    protected Collection<IBackupIdentity> getRelatedSourceIdentities(long sourceId) {
        // Matches by user id against the possible source computers, leaving out the source itself;
        // an unknown source id gives an empty collection.
        Collection<IBackupIdentity> otherComputers = new ArrayList<IBackupIdentity>();
        Computer computer = app.getComputer(sourceId);

        if (computer != null) {
            // for now, we'll just use the enc_user_id
            int userId = computer.getUserId();

            // lookup all suitable/possible computers for the given enc_user_id
            Collection<IBackupIdentity> allSourceComputers = getPossibleSourceComputers();
            for (IBackupIdentity otherComputer : allSourceComputers) {
                assert otherComputer instanceof BackupComputer;
                BackupComputer backupComputer = (BackupComputer) otherComputer;

                if (computer.getGuid() != otherComputer.getGuid() && userId == backupComputer.getComputer().getUserId()) {
                    otherComputers.add(otherComputer);
                }
            }
        } else {
            log.warning("Computer not found or no enc user id for sourceId=" + sourceId + ", sourceComputer=" + computer);
        }

        return otherComputers;
    }

    /*
     * On social network changes the backup sources and targets are created, deleted and updated; on restore queue
     * changes the restores are queued.
     */
    public void modelChanged(Model model) {
        // Returns at once until the superclass is set up. For the social model, sources and
        // targets are created and their usage updated, those no longer valid deleted, manifest
        // paths and capacities refreshed, and the manager woken to act on the changes; restore
        // queue changes only run queueRestore.
        log.entering("BackupController", "modelChanged");
        if (!super.isSetUp()) {
            log.fine("BackupController is NOT setup...returning");
            return;
        }

        if (model instanceof SocialNetworkModel) {
            log.fine(model.getClass().getSimpleName() + " has changed, updating backup entities.");
            SocialNetworkModel sm = (SocialNetworkModel) model;
            Collection<User> users = sm.getUsers();
            Collection<Computer> computers = sm.getComputers();

            // add/update targets and sources
            toggleBackupComputers(computers);

            deleteBackupComputers(sm);

            updateBackupComputers(users, computers);

            wakeup();
        } else if (model instanceof RestoreJobQueue) {
            log.fine(model.getClass().getSimpleName() + " has changed.");
            queueRestore();
        }
    }

    /**
     * Works in three passes: stop restores on targets and sources that were cancelled, removed,
     * displaced by a requested job or no longer available; start queued jobs on idle sources or
     * targets; then remove jobs whose source or target is unknown. It does nothing until the
     * manager is started, and shares the object lock with startRestore.
     */
    public synchronized void queueRestore() {
        log.entering(getClass().getName(), "queueRestore");
        if (!isStarted()) {
            log.finer("queueRestore() do nothing, not started");
            log.exiting(getClass().getName(), "queueRestore");
            return;
        }

        // start any backup entity restores for this job
        RestoreJobQueue queue = app.getModel().getRestoreQueue();

        StringBuilder logBuffer = new StringBuilder();
        RestoreJob requestedJob = queue.getRequested();
        List<BackupTarget> targets = getBackupTargets();
        for (BackupTarget target : targets) {
            // if no restore job, then just ignore
            RestoreJob targetJob = target.getRestoreJob();
            if (targetJob == null) {
                continue;
            }

            // stop and unset the targets restore if -
            // 1) we have cancelled the job (e.g. user)
            // 2) the job is no longer in the queue (e.g. removed/completed)
            if (targetJob.isCanceled() || queue.get(targetJob.getRestoreId()) == null) {
                target.stopRestore(true);
                getMessageQueueRestoreLogSkip(logBuffer, targetJob, "CANCEL", "user canceled");
            } else {
                // stop if another restore was requested for the same target
                if (requestedJob != null && requestedJob.isAvailable(null) && targetJob.getRestoreId() != requestedJob.getRestoreId()
                        && targetJob.getTargetId() == requestedJob.getTargetId()) {

                    target.stopRestore(false);
                    getMessageQueueRestoreLogSkip(logBuffer, targetJob, "STOP", "user requested another restore");
                } else if (!targetJob.isAvailable(null)) {
                    target.stopRestore(false);
                    getMessageQueueRestoreLogSkip(logBuffer, targetJob, "STOP", "no longer available");
                }
            }
        }

        List<BackupSource> sources = getBackupSources();
        for (BackupSource source : sources) {
            // if not a restore, then just ignore
            RestoreJob job = source.getRestoreJob();
            if (job == null) {
                continue;
            }

            // On the source side the job is marked cancelled as well before the local restore is
            // stopped.
            if (job.isCanceled() || queue.get(job.getRestoreId()) == null) {
                job.setCanceled(true);
                source.stopLocalRestore();
                getMessageQueueRestoreLogSkip(logBuffer, job, "CANCEL", "user canceled");
            } else if (requestedJob != null && requestedJob.isAvailable(null) && job.getRestoreId() != requestedJob.getRestoreId()
                    && job.getSourceId() == requestedJob.getSourceId()) {

                source.stopLocalRestore();
                // Stop the job if another restore was requested for the same source
                getMessageQueueRestoreLogSkip(logBuffer, job, "STOP", "user requested another restore");
            } else if (!job.isAvailable(null)) {
                source.stopLocalRestore();
                getMessageQueueRestoreLogSkip(logBuffer, job, "STOP", "no longer available");
            }
        }

        if (log.isLoggable(Level.FINER) && logBuffer.length() > 0) {
            // separate lines to facilitate reading
            log.finer("Cancel Restores:\n" + "Cancel Restores:\n" + logBuffer);
        }

        // now iterate over the restore jobs, and find any that are ours and they are not
        // being restored.
        boolean wakeupBackupSelector = false;
        logBuffer = new StringBuilder();
        List<RestoreJob> jobs = queue.list();
        List<RestoreJob> cleanupJobs = new ArrayList<RestoreJob>();
        for (RestoreJob job : jobs) {
            // A job targeting this computer is restored locally from the archive held for its
            // source; any other job is assigned to the remote target that holds the archive.
            if (job.getTargetId() == app.getGuid()) {
                long sourceId = job.getSourceId();
                BackupSource source = getBackupSource(sourceId);
                if (source == null) {
                    // we must have forgot about this source, kill it
                    cleanupJobs.add(job);
                    getMessageQueueRestoreLogSkip(logBuffer, job, "REMOVE", "unknown source");
                    continue;
                }
                // Unavailable jobs stay in the queue; isAvailable writes its own reason into the
                // log buffer.
                if (!job.isAvailable(logBuffer)) {
                    continue;
                }

                // If this job is the same source of the requested job and not the requested job, then skip
                if (requestedJob != null && requestedJob.isAvailable(null) && job.getRestoreId() != requestedJob.getRestoreId()
                        && job.getSourceId() == requestedJob.getSourceId()) {
                    getMessageQueueRestoreLogSkip(logBuffer, job, "SKIP", "let requested win");
                    continue;
                }

                // A source runs one restore at a time, so a job is only started when the source
                // has none.
                if (source.isRestoreJob()) {
                    RestoreJob sourceJob = source.getRestoreJob();
                    if (sourceJob.equals(job)) {
                        // we have nothing to do if it the same as what we have
                        getMessageQueueRestoreLogSkip(logBuffer, job, "SKIP", "already queued");
                    } else {
                        getMessageQueueRestoreLogSkip(logBuffer, job, "SKIP", "source already has a job");
                    }
                } else {
                    getMessageQueueRestoreLogSkip(logBuffer, job, "QUEUED", "available");
                    try {
                        // The data key comes from the job's user and data password. A wrong
                        // password yields null and is raised here, then caught below, so the job
                        // stays queued and is tried again on the next call.
                        byte[] dataKey = getDataKey(job.getUserId(), job.getDataPassword());
                        if (dataKey == null) {
                            throw new DebugRuntimeException("incorrect password.");
                        }

                        // Local restores are queued as SecureRestoreJob and are started with the data key.
                        SecureRestoreJob secureJob = (SecureRestoreJob) job;
                        source.startLocalRestore(secureJob, dataKey);
                    } catch (Throwable e) {
                        log.log(Level.WARNING, "Unable to queue restore job, " + e.getMessage(), e);
                    }
                }
            } else {
                BackupTarget target = getBackupTarget(job.getTargetId());
                if (target == null) {
                    // we must have forgot about this target, kill it
                    cleanupJobs.add(job);
                    getMessageQueueRestoreLogSkip(logBuffer, job, "REMOVE", "unknown target");
                    continue;
                }
                if (!job.isAvailable(logBuffer)) {
                    continue;
                }

                // If this job is to the same target of the requested job and not the requested job, then skip
                if (requestedJob != null && requestedJob.isAvailable(null) && job.getRestoreId() != requestedJob.getRestoreId()
                        && job.getTargetId() == requestedJob.getTargetId()) {
                    getMessageQueueRestoreLogSkip(logBuffer, job, "SKIP", "let requested win");
                    continue;
                }

                if (target.isRestoreJob()) {
                    RestoreJob targetJob = target.getRestoreJob();
                    if (targetJob.equals(job)) {
                        // we have nothing to do if it the same as what we have
                        getMessageQueueRestoreLogSkip(logBuffer, job, "SKIP", "already queued");
                    } else {
                        getMessageQueueRestoreLogSkip(logBuffer, job, "SKIP", "target already has a job");
                    }
                } else {
                    getMessageQueueRestoreLogSkip(logBuffer, job, "QUEUED", "available");
                    // Remote restores are only handed to the target here; the wakeup after the
                    // loop lets the manager pick them up.
                    target.setRestoreJob(job);
                    wakeupBackupSelector = true;
                }
            }
        }

        if (log.isLoggable(Level.FINER) && logBuffer.length() > 0) {
            // separate lines to facilitate reading
            log.finer("Queue Restores:\n" + "Queue Restores:\n" + logBuffer);
        }

        if (wakeupBackupSelector) {
            wakeup();
        }

        // Jobs are removed after both loops; the model is saved only when at least one removal
        // found a job.
        boolean changed = false;
        for (RestoreJob job : cleanupJobs) {
            RestoreJob removedJob = queue.remove(job.getRestoreId());
            changed |= (removedJob != null);
        }

        // if we actually removed a restore then save the model
        if (changed) {
            app.getModel().save();
        }
        log.exiting(getClass().getName(), "queueRestore");
    }

    /**
     * Appends one line per decision; with the # pattern ids print without grouping, for example
     * "CANCEL (user canceled) - job=42, target=7" after the indent.
     */
    private void getMessageQueueRestoreLogSkip(StringBuilder logBuilder, RestoreJob job, String action, String why) {
        String msg = java.text.MessageFormat.format("    {0} ({1}) - job={3,number,#}, target={2,number,#}\n", action, why, job.getTargetId(), job
                .getRestoreId());
        logBuilder.append(msg);
    }

    /**
     * Removes entities whose computer is gone or no longer qualifies: sources are checked with
     * isPossibleBackupSource and targets with isAvailableTarget, matching how
     * toggleBackupComputers created them.
     */
    private void deleteBackupComputers(SocialNetworkModel sm) {

        List backupEntities = getBackupEntities();
        for (Iterator iterator = backupEntities.iterator(); iterator.hasNext();) {
            BackupEntity backup = (BackupEntity) iterator.next();

            long guid;
            if (backup.isChild() && backup instanceof BackupSource) {
                guid = backup.getTargetId(); // targetId because they are our target
            } else if (!backup.isChild() && backup instanceof BackupTarget) {
                guid = backup.getRemoteId(); // remoteId because we are their source in this case
            } else {
                guid = backup.getRemoteId();
            }

            Computer c = sm.getComputer(guid);
            if (backup instanceof BackupSource) {
                if (c != null && (isPossibleBackupSource(c))) {
                    continue;
                } else {
                    log.fine("Deleting non-offered BackupSource! " + backup);
                    deleteBackupSource((BackupSource) backup);
                }
            } else {
                if (c != null && isAvailableTarget(c)) {
                    continue;
                } else {
                    log.fine("Deleting unavailable BackupTarget! " + backup);
                    deleteBackupTarget((BackupTarget) backup);
                }
            }
        }
    }

    /**
     * Defaults to the computer as source and this computer as target; a child that is an available
     * target flips them. Example: computer 200 and self 100 give (200, 100), and for such a child
     * (100, 200).
     */
    private BackupId getBackupIdForSourceComputer(Computer c) {
        // compute the targetId
        long sourceGuid = c.getGuid();
        long targetGuid = this.getSelf().getGuid();
        if (c.isChild() && c.isAvailableTarget()) {
            sourceGuid = this.getSelf().getGuid();
            targetGuid = c.getGuid();
        }
        return new BackupId(sourceGuid, targetGuid);
    }

    /**
     * For each computer, creates a missing source or target and sets whether it is used for
     * backup. Creation failures are logged and that computer is skipped. The first time any target
     * is in use, the intro help alert replaces the welcome and personalise alerts.
     */
    private void toggleBackupComputers(Collection<Computer> computers) {
        boolean alertGenerated = false;
        AlertModel alerts = app.getModel().getAlerts();
        for (Computer c : computers) {
            if (isPossibleBackupSource(c)) {
                // compute the targetId
                BackupId backupId = getBackupIdForSourceComputer(c);
                BackupSource source = getBackupSource(backupId);
                if (source == null) {
                    // Create the backup source
                    BackupComputer bc = createBackupComputer(c);
                    try {
                        source = createBackupSource(bc);
                    } catch (BackupException e) {
                        log.log(Level.WARNING, "Unable to create backup source, " + e.getMessage(), e);
                    }
                }

                if (source != null) {
                    boolean using;
                    // A child that is a target is always used; otherwise usage follows the
                    // computer's source flag.
                    if (c.isChild() && c.isTarget()) {
                        using = true;
                    } else {
                        using = c.isSource();
                    }
                    source.setUsingForBackup(using, true);
                }
            }

            if (isAvailableTarget(c)) {
                BackupTarget target = getBackupTarget(c.getGuid());
                if (target == null) {
                    // Create the backup target
                    BackupComputer bc = createBackupComputer(c);
                    try {
                        target = createBackupTarget(bc);
                        // A newly created target already in use gets its backup paths activated by
                        // the paths manager.
                        if (target.isUsingForBackup()) {
                            // activate paths for new backup location
                            getBackupPathsManager().addNewTarget(target);
                        }
                    } catch (BackupException e) {
                        log.log(Level.WARNING, "Unable to create backup target, " + e.getMessage(), e);
                    }
                }

                if (target != null) {
                    // Usage follows the computer's target flag, for new and existing targets
                    // alike.
                    target.setUsingForBackup(c.isTarget(), true);

                    if (c.isTarget()) {
                        boolean firstTime = !app.getConfig().helpNovice.is(HelpNovice.INTRO);
                        if (firstTime) {
                            // add alert so we can drive from alert
                            alerts.addReplace(new HelpIntroAlert());
                            alerts.remove(HelpWelcomeAlert.GUID);
                            alerts.remove(HelpPersonalizeAlert.GUID);
                            alertGenerated = true;
                        }
                    }
                }
            }
        }

        // Saving, notifying and marking the intro as shown happen once after the loop, so several
        // new targets raise the alert only once.
        if (alertGenerated) {
            app.getModel().save();
            alerts.notifyObservers();
            app.getConfig().helpNovice.add(HelpNovice.INTRO);
            getApp().saveConfig();
        }
    }

    /**
     * A computer is only handled when some user in the list shares its user id. For each existing
     * source it rebuilds the BackupComputer to push the current manifest path, soft-delete path
     * and allotted capacity; an IOException is logged and the loop continues.
     */
    private void updateBackupComputers(Collection<User> users, Collection<Computer> computers) {
        for (User user : users) {
            for (Computer computer : computers) {
                if (computer.getUserId() != user.getUserId()) {
                    // not the same user
                    continue;
                }

                BackupId backupId = getBackupIdForSourceComputer(computer);
                BackupSource backupSource = getBackupSource(backupId);
                if (backupSource != null) {
                    try {
                        // update the manifest path and capacity
                        BackupComputer bc = createBackupComputer(computer);
                        String manifestPath = getManifestPath(bc);
                        String softDeletePath = getSoftDeletePath(bc);
                        backupSource.updateManifestPath(manifestPath, softDeletePath);
                        backupSource.setAllottedCapacity(bc.getAllotted(), bc.isAllottedForAllRelated());
                    } catch (IOException e) {
                        log.log(Level.WARNING, "Exception updating a backup source: " + backupSource + ", e=" + e, e);
                    }
                }
            }
        }
    }

    /**
     * Prepares a manifest move job: adds a move task from the current manifest path to the new
     * location, then validates the destination. Any failed check sets an error and stops the job;
     * an unknown source fails with a system error before any task is added.
     */
    public void setupMoveManifest(SourceManifestCopyJob job, String newArchiveLocation) {
        log.info(String.format("setupMoveManifest; job=%s, path=%s", job, newArchiveLocation));

        BackupSource source = getBackupSource(job.getSourceGuid(), job.getTargetGuid());
        if (source == null) {
            log.warning("Unable to move manifest, the source doesn't exist. " + job);
            job.setError(CopyJob.Error.SYSTEM);
            job.stop(true);
            return;
        }

        // Let's setup a task to just move the manifest from one directory to another
        String sourcePath = source.getManifestMgr().getManifestPath();
        CopyJob.CopyTask task = new CopyJob.CopyTask(sourcePath, newArchiveLocation, new CopyJob.Option[] { CopyJob.Option.MOVE });
        job.add(task);

        // validate the destination
        File file = new File(newArchiveLocation);
        if (!file.exists()) {
            job.setError(CopyJob.Error.DESTINATION_NOT_FOUND);
        } else if (!FileUtility.isDirectory(file)) {
            job.setError(CopyJob.Error.DESTINATION_NOT_DIRECTORY);
        } else if (!file.canRead() || !file.canWrite()) {
            job.setError(CopyJob.Error.DESTINATION_UNAVAILABLE);
        } else {
            // Beyond the read and write flags, an actual write test is run; any failure of it
            // counts as an unavailable destination.
            try {
                WriteAccessTest test = new WriteAccessTest(newArchiveLocation);
                test.performTest();
            } catch (Throwable e) {
                job.setError(CopyJob.Error.DESTINATION_UNAVAILABLE);
            }
        }

        // abort if any of the initial checks fail
        if (job.isError()) {
            job.stop(true);
            return;
        }

        // A child source cannot move to a location already used as another child's manifest path.
        if (source.isChild() && isDrivePathUsed(newArchiveLocation)) {
            // we are storing another drive on this volume
            log.warning("Unable to move manifest, drive already using location. dst=" + newArchiveLocation);
            job.setError(CopyJob.Error.DRIVE_PATH_ALREADY_USED);
            job.stop(true);
            return;
        }

        // For a source in use the current manifest must exist, and its server properties are
        // attached to the job; a missing file or unreadable properties fail with file-not-found.
        if (source.isUsingForBackup()) {
            // verify we have an existing manifest
            File manifestFile = new File(sourcePath);
            if (!manifestFile.exists()) {
                job.setError(CopyJob.Error.FILE_NOT_FOUND);
                job.stop(true);
                return;
            }

            try {
                BackupServerProperties srcProps = source.getManifestMgr().getServerProperties();
                job.setSourceManifestProperties(srcProps);
            } catch (IOException e) {
                job.setError(CopyJob.Error.FILE_NOT_FOUND);
                job.stop(true);
                return;
            }
        }
    }

    /**
     * Computers of this user get their configured allocated capacity, not shared across related
     * computers; others get the user's offered bytes, shared across all related computers. The
     * computer config is dereferenced for capacity and resume time, so it must exist for own
     * computers and for every computer when reading the resume time.
     */
    private BackupComputer createBackupComputer(Computer c) {
        boolean own = c.getUserId() == app.getMyComputer().getUserId();
        User user = app.getModel().getSocial().getUser(c.getUserId());
        ComputerConfig computerConfig = app.getConfig().socialNetwork.computerConfigs.get(c.getGuid());
        BackupComputer bc = new BackupComputer(c);
        if (own) {
            bc.setAllotted(computerConfig.allocatedCapacity.getValue(), false);
        } else {
            bc.setAllotted(user.getOfferedBytes(), true);
        }

        String manifestPath = getManifestPath(c, true /* save if possible */);
        bc.setManifestPath(manifestPath);
        bc.setNumVersions(app.getConfig().serviceBackup.backup.maxVersions.getValue());
        bc.setResumeTime(computerConfig.resumeTime.getValue());
        return bc;

    }

    /**
     * Precedence is the computer config, then the user config, then the global backup manifest
     * path. When the computer config had no value, the computer is a source and a path was found,
     * the path is written back to the computer config and flagged as the default.
     */
    private String getManifestPath(Computer c, boolean save /*save if possible*/) {
        String manifestPath = getManifestPathFromComputerConfig(c);

        if (!LangUtils.hasValue(manifestPath)) {
            manifestPath = getManifestPathFromUserConfig(c);

            if (!LangUtils.hasValue(manifestPath)) {
                manifestPath = app.getConfig().serviceBackup.backup.manifestPath.getValue();
            }

            if (save && c != null && c.isSource() && LangUtils.hasValue(manifestPath)) {
                ComputerConfig conf = app.getConfig().socialNetwork.computerConfigs.get(c.getGuid());
                conf.manifestPath.setValue(manifestPath);
                conf.manifestPathDefault.setValue(true);

                getApp().saveConfig();
            }
        }

        assert LangUtils.hasValue(manifestPath) : "Unable to determine manifest path for computer; guid=" + c.getGuid() + ", userId=" + c.getUserId();

        return manifestPath;
    }

    private String getManifestPathFromComputerConfig(Computer c) {
        if (c != null) {
            ComputerConfig conf = app.getConfig().socialNetwork.computerConfigs.get(c.getGuid());
            if (conf != null) {
                String manifestPath = conf.manifestPath.getValue();
                return manifestPath;
            }
        }

        return null;
    }

    private String getManifestPathFromUserConfig(Computer c) {
        if (c != null) {
            UserConfig userConf = app.getConfig().socialNetwork.userConfigs.get(c.getUserId());
            if (userConf != null) {
                String manifestPath = userConf.manifestPath.getValue();
                return manifestPath;
            }
        }

        return null;
    }

    /**
     * Hosted targets need a CPC login first. After connecting the session locally, it sends
     * SourceBackupConnectedMessage2; the remote's BackupSetupReceiver calls connectSource, which
     * replies with TargetBackupConnectedMessage2 and leads to authorizeTarget here. A missing peer
     * or session is only logged.
     */
    protected void connectTarget(BackupTarget backupTarget) {
        // if hosted backup and not logged into CPC, then not ready to backup.
        if (backupTarget.isHosted() && !getApp().getPeer().isCPCLoggedIn()) {
            log.info("Not logged into CPC, skipping connect to backupTarget=" + backupTarget);
            return;
        }

        long sourceGuid = backupTarget.getSourceId();
        long targetGuid = backupTarget.getTargetId();
        long remoteGuid = backupTarget.getRemoteId();
        assert (targetGuid == remoteGuid);

        PeerController pc = app.getPeer();
        RemotePeer remotePeer = pc.getRemotePeer(remoteGuid);
        if (remotePeer != null) {
            Session session = remotePeer.getSession();
            if (session != null) {
                connectTarget(sourceGuid, targetGuid, session);
                pc.sendMessage(remotePeer, new SourceBackupConnectedMessage2(sourceGuid, targetGuid));
            } else {
                log.warning("RemotePeer's Session is MISSING while connecting backupTarget=" + backupTarget);
            }
        } else {
            log.warning("RemotePeer is MISSING while connecting backupTarget=" + backupTarget);
        }
    }

    /**
     * Requires the target permission. After a successful connect the remote peer is told (direct
     * sessions pass a null peer and skip this), then the source is authorised.
     */
    protected void connectSource(long sourceGuid, long targetGuid, Session session, RemotePeer remotePeer) {
        ILicense lic = getApp().getModel().getLicense();
        if (!lic.isAuthorized("admin.backup.target")) {
            if (log.isLoggable(Level.FINE)) {
                log.fine("DENIED! Unable to connect to source.  No permission: " +
                        "admin.backup.target" + " - " +
                        "sourceGuid=" + sourceGuid);
            }
            return;
        }

        boolean connected = connectSource(sourceGuid, targetGuid, session);
        if (!connected) {
            log.warning("FAILED to connect remote source!  We are their target. sourceGuid=" + sourceGuid);
            return;
        }

        if (remotePeer != null) {
            app.getPeer().sendMessage(remotePeer, new TargetBackupConnectedMessage2(sourceGuid, targetGuid));
        }
        authorizeSource(sourceGuid, targetGuid);

        log.info("BACKUP SOURCE CONNECTED! " + getApp().getMyComputer().getGuid() + " to source " + sourceGuid);
    }

    @SuppressWarnings("synthetic-access")
    protected void connectDirectTarget(BackupTarget backupTarget) {
        assert (!backupTarget.isHosted());

        // Look up source which should already be connected. If it isn't then we can't connect our target.
        BackupSource backupSource = getBackupSource(backupTarget.getSourceId(), backupTarget.getTargetId());
        if (backupSource != null) {
            try {
                DirectMessageProvider directMessageProvider = new DirectMessageProvider();

                // create the local session for the source
                directMessageProvider.openLocalSession(new BackupSourceDirectSessionListener(backupSource));

                // create the remote session for the target
                directMessageProvider.openRemoteSession(new BackupTargetDirectSessionListener(backupTarget));
            } catch (IOException e) {
                DebugException d = new DebugException("Exception in connectDirectTarget for " + backupTarget + ", " + e, e);
                log.log(Level.WARNING, d.getMessage(), d);
            }
        } else {
            log.warning("connectDirectTarget: BackupSource is MISSING for " + backupTarget);
        }
    }

    @Override
    public BackupTarget authorizeTarget(long sourceGuid, long targetGuid) {
        BackupTarget backupTarget = super.authorizeTarget(sourceGuid, targetGuid);
        log.info("BACKUP TARGET CONNECTED! " + getApp().getMyComputer().getGuid() + " to target " + targetGuid);

        sendLastConnectedToAuthority(targetGuid, true);
        return backupTarget;
    }

    /**
     * Class to handle the dispatching of backup control messages.
     */
    public class BackupSetupReceiver {

        /**
         * A message from a computer absent from the social model is ignored without logging.
         */
        public void receiveMessage(SourceBackupConnectedMessage2 msg) {
            long sourceGuid = msg.getSourceGuid();
            long targetGuid = msg.getTargetGuid();
            long remoteGuid = msg.getRemoteGuid();
            assert (sourceGuid == remoteGuid);
            RemotePeer remotePeer = msg.getRemotePeer();

            Computer remoteComputer = getComputer(remotePeer);
            if (remoteComputer == null) {
                // The remote computer is unknown to us, so ignore the message.
                return;
            }

            connectSource(sourceGuid, targetGuid, remotePeer.getSession(), remotePeer);
        }

        public void receiveMessage(TargetBackupConnectedMessage2 msg) {
            long sourceGuid = msg.getSourceGuid();
            long targetGuid = msg.getTargetGuid();
            long remoteGuid = msg.getRemoteGuid();
            assert (targetGuid == remoteGuid);
            RemotePeer remotePeer = msg.getRemotePeer();

            Computer remoteComputer = getComputer(remotePeer);
            // The target side is authorised only when the sender is known and flagged as an
            // available target; otherwise a warning with the message is logged.
            if (remoteComputer == null || !remoteComputer.isAvailableTarget()) {
                String debugMessage = "TargetBackupConnectedMessage: RemotePeer not found or not an available target! - remotePeer=" + remotePeer;
                log.log(Level.WARNING, debugMessage, new DebugException(debugMessage, msg));
                return;
            }
            authorizeTarget(sourceGuid, targetGuid);
        }

        private Computer getComputer(RemotePeer remotePeer) {
            return getApp().getModel().getSocial().getComputer(remotePeer.getGuid());
        }
    }

    /**
     * Each pass retries targets that have been disconnected more than 30 seconds, or unauthorised
     * more than 5 minutes, since their last connect time; then it waits up to 5 seconds. Example:
     * a disconnected target with a connect time 40 seconds ago is retried, while a connected but
     * unauthorised one at 2 minutes is not.
     */
    private class BackupConnectWorker extends AWorker {

        public BackupConnectWorker(String threadName) {
            super(threadName);
        }

        protected void doWork() throws Exception {
            BackupController bc = BackupController.this;
            PeerController pc = bc.getApp().getPeer();

            List<BackupTarget> backupTargets = bc.getBackupTargets();
            for (BackupTarget target : backupTargets) {
                long lastConnDuration = System.currentTimeMillis() - target.getConnectTime();

                if ((!target.isConnected() && lastConnDuration > 30000L)
                        || (!target.isAuthorized() && lastConnDuration > 300000L)) {
                    // Same-identity and child targets connect directly; others need a connected
                    // peer, and without one the target is only logged at finer level.
                    if ((target.isSameIdentity() || target.isChild())) {
                        bc.connectDirectTarget(target);
                    } else if (pc.isConnected(target.getRemoteId())) {
                        bc.connectTarget(target);
                    } else {
                        if (log.isLoggable(Level.FINER)) {
                            log.finer("BackupTarget needs to connect but the peer is not connected! - target=" + target + ", remotePeer="
                                    + pc.getRemotePeer(target.getRemoteId()));
                        }
                    }
                }
            }

            synchronized (this) {
                this.wait(5000L);
            }
        }

        protected boolean handleException(Throwable e) {
            log.log(Level.WARNING, "Exception connection backup! " + e, e);
            return true;
        }
    }

    /**
     * Threshold changes re-run the status check so the new bands apply at once.
     */
    public void handleEvent(ServiceBackupConfig.Events.MinutesUntilWarningModifiedEvent event) {
        resetBackupStatusCheck();
    }

    public void handleEvent(ServiceBackupConfig.Events.MinutesUntilSevereModifiedEvent event) {
        resetBackupStatusCheck();
    }

    /**
     * Bandwidth changes go through idleCheck so the new rate applies to the current active or idle
     * state.
     */
    public void handleEvent(ServiceBackupConfig.Events.HighBandwidthRateModifiedEvent event) {
        idleCheck();
    }

    public void handleEvent(ServiceBackupConfig.Events.LowBandwidthRateModifiedEvent event) {
        idleCheck();
    }

    /**
     * Next backup times are recalculated before the schedule is updated, then the schedule check
     * runs against the new window.
     */
    public void handleEvent(ServiceBackupConfig.Events.BackupRunWindowModifiedEvent event) {
        // adjust the current targets next backup timestamp because the schedule changed
        adjustNextBackupTimestamp();
        updateSchedule(false);
        getSchedule().performCheck();
    }

    /**
     * Tell the history of the new PathSet
     */
    @Override
    public void handleEvent(BackupPathsConfig.Events.PathSetModifiedEvent event) {
        // The superclass handles the change before the history records the new path set.
        super.handleEvent(event);
        this.history.updateBackupPaths(getConfig().backupPaths.pathSet.getValue());
    }

    /**
     * Re-runs the social model update, whose updateBackupComputers pushes the new manifest path to
     * the existing sources.
     */
    public void handleEvent(BackupConfig.Events.ManifestPathModifiedEvent event) {
        modelChanged(app.getModel().getSocial());
    }

    /**
     * Handle the job started event.
     */
    public void handleEvent(JobQueue.JobStartedEvent event) {
        // Every copy job start is reported to the UI. A manifest move also records the job as
        // current, marks the source not ready, waits for it to stop and closes its files before
        // the copy begins. If the source is missing, the current job is cleared and nothing else
        // happens.
        IJob job = event.getJob();
        if (job instanceof CopyJob) {
            CopyJobResponseMessage jobMsg = new CopyJobResponseMessage();
            jobMsg.setJob((CopyJob) job);
            getApp().getUI().sendMessage(null, jobMsg);
        }

        log.info("STARTED " + job);

        if (job instanceof SourceManifestCopyJob) {
            SourceManifestCopyJob sourceJob = (SourceManifestCopyJob) job;
            BackupSource source = getBackupSource(sourceJob.getSourceGuid(), sourceJob.getTargetGuid());
            if (source == null) {
                DebugException e = new DebugException("Unable to stop source before moving manifest, the source" + " doesn't exist. sourceGuid="
                        + sourceJob.getSourceGuid(), sourceJob);
                log.log(Level.WARNING, e.toString(), e);
                currentJob = null;
                return;
            }

            this.currentJob = sourceJob;
            source.backupNotReady(BackupNotReadyCode.MANIFEST_MOVED);
            // wait for entity to stop
            waitForEntityToStop(source);

            // closes the .db files so they can be moved
            source.getManifestMgr().closeFiles();
        }
    }

    /**
     * Returns as soon as the entity is neither backing up nor restoring remotely. Each await lasts
     * up to 35 seconds or until a stop handler signals; after 30 seconds in total it gives up with
     * a warning. The cut-off is checked only after an await returns, so the wait can run past 30
     * seconds. An interrupt also ends the wait with a warning.
     */
    private void waitForEntityToStop(BackupEntity entity) {
        if (log.isLoggable(Level.FINER)) {
            log.finer("Waiting for BackupEntity to stop running. sourceGuid=" + entity.getIdPair());
        }

        String warn = null;
        try {
            entityStoppedLock.lockInterruptibly();
            Stopwatch sw = new Stopwatch();
            do {
                if (!entity.isRemoteRestoring() && !entity.isBackingUp()) {
                    break;
                }

                entityStoppedCondition.await(35, TimeUnit.SECONDS);

                long maxWait = 30000L;
                if (sw.getElapsed() >= maxWait) {
                    warn = "Unable to wait for BackupEntity to stop, we have already " + "waited " + com.renrilin.utils.Time.getElapsedTimeString(sw
                            .getElapsed()) + ". " + entity.getIdPair();
                    break;
                }

            } while (true);
        } catch (InterruptedException e) {
            warn = "Unable to wait for BackupSource to stop we were interrupted. " + entity.getIdPair();
        } finally {
            if (entityStoppedLock.isHeldByCurrentThread()) {
                entityStoppedLock.unlock();
            }
        }

        if (LangUtils.hasValue(warn)) {
            log.log(Level.WARNING, warn);
        }
    }

    /**
     * Progress updates need no action here.
     */
    public void handleEvent(JobQueue.JobUpdateEvent event) {
        // do nothing
    }

    /**
     * Handle the job stopped event.
     */
    public void handleEvent(JobQueue.JobStoppedEvent event) {
        // Jobs that are not done only log. For a finished manifest move the current job is
        // cleared; if it succeeded and was not cancelled, the new location is saved to the config
        // when it differs and the old archive is deleted when so chosen. The finally block marks
        // the source ready again even after an error or cancel. Every copy job's end is reported
        // to the UI.
        IJob job = event.getJob();

        if (!job.isDone()) {
            log.info("STOPPED " + job);
            return;
        }

        // completed or canceled...
        log.info("COMPLETED " + job);

        if (job instanceof SourceManifestCopyJob) {
            currentJob = null;

            // update the config
            SourceManifestCopyJob sourceJob = (SourceManifestCopyJob) job;

            // if the source guid is our guid, use the targetGuid
            long guid = sourceJob.getSourceGuid() == app.getGuid() ? sourceJob.getTargetGuid() : sourceJob.getSourceGuid();
            BackupSource source = getBackupSource(sourceJob.getSourceGuid(), sourceJob.getTargetGuid());

            try {
                if (!sourceJob.isError() && !sourceJob.isCanceled()) {
                    ComputerConfig config = getApp().getConfig().socialNetwork.computerConfigs.get(guid);
                    // The BackupSource may not exist, in which case the config value may not match the source.
                    // Use the source's path if it exists, otherwise fall back to the value in the config.
                    String oldManifestPath = source != null ? source.getManifestMgr().getManifestPath() : null;
                    // The old location is the parent directory of the manifest path. Example: a
                    // manifest at /data/archives/123 gives /data/archives, and a destination of
                    // /data/archives is no change.
                    String oldManifestLocation = source != null ? new File(oldManifestPath).getParent() : config.manifestPath.getValue();
                    String newManifestPath = sourceJob.getDestination();

                    // only update the config if the location actually changed
                    if (!LangUtils.equals(oldManifestLocation, newManifestPath)) {
                        config.manifestPath.setValue(sourceJob.getDestination());
                        config.manifestPathDefault.setValue(false); // false as in this is not the default location

                        getApp().saveConfig();

                        app.getUI().sendConfigResponse(null);
                        getApp().getModel().getSocial().notifyObservers();

                        if (source != null) {
                            CopyJob.Option option = sourceJob.getOldArchiveRetention();
                            // The old archive is deleted only when the retention option is
                            // CONFLICT_OVERWRITE; otherwise it is kept and logged.
                            if (CopyJob.Option.CONFLICT_OVERWRITE.equals(option)) {
                                deleteOldBackupArchive(oldManifestPath);
                            } else {
                                log.info("Keep old manifest directory - " + oldManifestPath);
                            }
                        }
                    }
                }
            } finally {
                if (source != null) {
                    source.backupReady(BackupNotReadyCode.MANIFEST_MOVED);
                }
            }
        }

        if (job instanceof CopyJob) {
            CopyJobResponseMessage jobMsg = new CopyJobResponseMessage();
            jobMsg.setJob((CopyJob) job);
            getApp().getUI().sendMessage(null, jobMsg);
        }
    }

    /**
     * Deletes the whole directory tree; a failure is only logged, so the caller is not told.
     */
    public void deleteOldBackupArchive(String oldManifestPath) {
        log.info("Deleting old manifest directory - " + oldManifestPath);
        boolean deleted = FileUtility.deleteAll(new File(oldManifestPath));
        if (deleted) {
            log.info("  DELETED - " + oldManifestPath);
        } else {
            log.log(Level.WARNING, "Unable to delete old manifest directory - " + oldManifestPath);
        }
    }

    /**
     * Points a source at an archive already in place at dst without copying: the source is stopped
     * and its files closed, the config for the remote computer (target guid for a child, else
     * source guid) gets the new path, and observers are notified so updateBackupComputers applies
     * it before the source is marked ready.
     */
    public void attach(BackupSource src, String dst) {
        if (src == null) {
            throw new RuntimeException("Unable to attach archive, no BackupSource.");
        }

        log.info(String.format("ATTACH existing backup to an archive. src=%s, newDir=%s", src.getIdPair(), dst));
        src.backupNotReady(BackupNotReadyCode.MANIFEST_MOVED);

        // wait for entity to stop
        waitForEntityToStop(src);

        // closes the .db files so they can be moved
        src.getManifestMgr().closeFiles();

        long guid = src.isChild() ? src.getTargetId() : src.getSourceId();

        ComputerConfig config = getApp().getConfig().socialNetwork.computerConfigs.get(guid);
        config.manifestPath.setValue(dst);
        config.manifestPathDefault.setValue(false); // false as in this is not the default location

        getApp().saveConfig();

        app.getUI().sendConfigResponse(null);
        getApp().getModel().getSocial().notifyObservers();
        src.backupReady(BackupNotReadyCode.MANIFEST_MOVED);
    }

    private class BackupTargetDirectSessionListener implements ISessionListener {
        private final BackupTarget target;

        public BackupTargetDirectSessionListener(BackupTarget target) {
            this.target = target;
        }

        /**
         * When the direct session is created the target side is connected; readiness then
         * authorises it, and the end of the session disconnects the target.
         */
        public void sessionCreated(Session session) {
            connectTarget(target.getSourceId(), target.getTargetId(), session);
        }

        public void sessionReady(Session session) {
            authorizeTarget(target.getSourceId(), target.getTargetId());
        }

        public void sessionEnded(Session session) {
            target.disconnect(session);
        }
    }

    private class BackupSourceDirectSessionListener implements ISessionListener {
        private final BackupSource source;

        public BackupSourceDirectSessionListener(BackupSource source) {
            this.source = source;
        }

        /**
         * The source side needs nothing at creation; it connects on readiness with no remote peer,
         * so no reply message is sent.
         */
        public void sessionCreated(Session session) {
        }

        public void sessionReady(Session session) {
            connectSource(source.getSourceId(), source.getTargetId(), session, null);
        }

        public void sessionEnded(Session session) {
            source.disconnect(session);
        }
    }

    /**
     * Returns null when no send has been recorded for this target in the given session.
     */
    private static final Long getLastConnectedTime(Session authoritySession, long targetGuid) {
        String key = LAST_CONNECTED_KEY_PREFIX + targetGuid;
        Long lastConnected = (Long) authoritySession.get(key);
        return lastConnected;
    }

    /**
     * Stored as a Long so getLastConnectedTime can cast it back.
     */
    private static final void setLastConnectedTime(Session authoritySession, long targetGuid, long lastConnectedTime) {
        String key = LAST_CONNECTED_KEY_PREFIX + targetGuid;
        authoritySession.put(key, new Long(lastConnectedTime));
    }

    /**
     * Decrypts the backup keys with the given password, sets the private keys and sets up the backup if it is not set up yet.
     *
     * @return True if we correctly decrypted the keys and we are now setup for backup. False if we did not correctly authorize the users and we cannot
     *         access their files.
     */
    public boolean decryptBackupKey(String password) {
        // On success the missing data password alert is removed and the private keys are handed to
        // the manager; setUp runs here when it has not yet succeeded. The model is saved before
        // alert observers are notified.
        ServiceModel model = app.getModel();
        ServiceKeys keys = model.getKeys();

        boolean success = keys.decryptBackupKey(password);
        if (!success) {
            return false;
        }

        assert keys.isBackupKeys() : "The backup keys should be correct now.";

        model.getAlerts().remove(MissingDataPassword.GUID);
        setPrivateKeys(keys.getBackupKey1().getKey(SecurityKey.KEY1_PASSWORD), keys.getBackupKey2().getBytes());

        if (!isSetUp() && keys.isBackupKeys()) {
            setUp();
        }

        // join the alert change and the UI message
        model.save();
        model.getAlerts().notifyObservers();
        return true;
    }

    /**
     * For this computer's own user the key 1 password key is returned and dataPassword is ignored.
     * For other users the data key of the first of their sources that has one is decrypted with
     * dataPassword; a wrong password gives null, and no key at all throws.
     */
    public byte[] getDataKey(int userId, String dataPassword) {
        // If this is for myself (console), then just return it
        if (userId == app.getModel().getSocial().getMyUser().getUserId()) {
            return app.getModel().getKeys().getBackupKey1().getKey(SecurityKey.KEY1_PASSWORD);
        }

        byte[] key2Bytes = null;
        List<BackupSource> sources = getBackupSources();
        for (BackupSource s : sources) {
            Computer c = app.getModel().getSocial().getComputer(s.getSourceId());
            if (c.getUserId() != userId) {
                continue;
            }

            key2Bytes = s.getDataKey();

            if (key2Bytes != null) {
                // Use the first one we can find
                break;
            }
        }

        if (key2Bytes == null) {
            throw new DebugRuntimeException("Unable to get data key, no data key found in any sources " + "for user. userId=" + userId);
        }

        SecurityKey key2 = new SecurityKey(key2Bytes);
        byte[] dataKeyBytes = key2.getKey(dataPassword);
        if (dataKeyBytes != null) {
            return dataKeyBytes;
        }

        return null;
    }

    /**
     * An unknown source throws. This computer's own user gets the existing cipher; others need the
     * data password, and a wrong one throws instead of returning null.
     */
    public Blowfish128 getCipher128(long sourceId, String dataPassword) {
        // look up the computer to get the user id
        Computer c = app.getModel().getSocial().getComputer(sourceId);
        if (c == null) {
            throw new DebugRuntimeException("Unable to find private security key, " + "unknown source. sourceId=" + sourceId);
        }
        int userId = c.getUserId();

        // If this is for myself (console), then just return it
        if (userId == app.getModel().getSocial().getMyUser().getUserId()) {
            return getCipher128();
        }

        byte[] bytes = getDataKey(userId, dataPassword);

        if (bytes == null) {
            throw new DebugRuntimeException("Unable to decrypt private security key, " + "incorrect password for user. userId=" + userId);
        }

        return new Blowfish128(bytes);
    }

    public Properties findArchive(String folder) throws InvalidArchiveException {
        return findArchive(new File(folder));
    }

    /**
     * Walks up from folder until a directory holds a readable cp.properties; reaching a folder
     * without a parent returns null, so a root is never examined. The result carries the archive
     * properties plus the disk usage of the folder. The folder name must parse as a number equal
     * to the archive guid: /vol/backup/555 with guid 555 passes, while guid 556 or a non-numeric
     * name throws InvalidArchiveException.
     */
    public Properties findArchive(File folder) throws InvalidArchiveException {
        File parent = folder.getParentFile();
        if (parent == null) {
            // Just return, it isn't valid.
            return null;
        }

        if (!FileUtility.isDirectory(folder)) {
            // Don't know anything about the folder, so just pick parent
            return findArchive(parent);
        }

        File archivePropertiesFile = new File(folder + "/" + "cp.properties");
        if (!archivePropertiesFile.exists() || !archivePropertiesFile.canRead()) {
            // Keep trying
            return findArchive(parent);
        }

        Properties details = new Properties();

        // grab size
        long size = FileUtility.calcDiskUsage(folder);

        BackupServerProperties archiveProperties = new BackupServerProperties(archivePropertiesFile);
        archiveProperties.setSize(size);

        details.putAll(archiveProperties);

        // Lastly, to ensure this really is an archive, the folder name should
        // be the guid.
        long guid = archiveProperties.getGuid();
        Path manifestPath = new Path(folder.getAbsolutePath(), true /* isDir */);
        String manifestPathName = manifestPath.getName();
        try {
            long archiveNumber = Long.parseLong(manifestPathName);
            if (archiveNumber != guid) {
                throw new InvalidArchiveException(String.format("Invalid archive, parent folder name not " + "equal to archive guid. dir=%s, guid=%d",
                        folder, guid));
            }
        } catch (NumberFormatException e) {
            throw new InvalidArchiveException(String.format("Invalid archive, parent folder name not a guid. " + "dir=%s, guid=%d", folder, guid));
        }

        return details;
    }

    /**
     * Collects the configured manifest paths of all child computers and checks whether safePath is
     * among them. Paths are compared as File objects, without resolving them to a canonical form.
     */
    public boolean isDrivePathUsed(String safePath) {
        Set<File> paths = new HashSet<File>();
        ComputerConfigSet<ComputerConfig> configs = this.app.getConfig().socialNetwork.computerConfigs;
        List<Computer> computers = this.app.getModel().getSocial().getComputers();
        for (Computer c : computers) {
            if (c.isChild()) {
                ComputerConfig cc = configs.get(c.getGuid());
                File manifestPath = new File(cc.manifestPath.getValue());
                paths.add(manifestPath);
            }
        }

        boolean used = paths.contains(new File(safePath));
        return used;
    }
}
