/*
 * Connects the desktop UI to the background service through a ServiceClient. Request methods
 * either call a helper on uiClient or build a request message and send it, passing along any
 * requestor object the caller supplies. The receiveMessage overloads take messages back from the
 * service and either republish them unchanged through the inherited sendEvent or wrap selected
 * fields in desktop event objects for listeners. Connection state lives in three flags guarded by
 * the instance lock: connect starts an attempt, connected or disconnected settles it, and stop
 * makes later disconnects publish nothing. The constructor also records itself in a static field
 * so getInstance can reach it.
 */
package com.ixlatra.desktop;

import com.ixlatra.common.Computer;
import com.ixlatra.common.SourceManifestCopyJob;
import com.ixlatra.common.User;
import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.UserConfig;
import com.ixlatra.desktop.events.AlertMessageEvent;
import com.ixlatra.desktop.events.service.BackupStatsEvent;
import com.ixlatra.desktop.events.service.BackupStatsSummaryEvent;
import com.ixlatra.desktop.events.service.ConnectFailedEvent;
import com.ixlatra.desktop.events.service.ConnectedEvent;
import com.ixlatra.desktop.events.service.DisconnectedEvent;
import com.ixlatra.desktop.events.service.FileContentsResultEvent;
import com.ixlatra.desktop.events.service.FileVersionsResultEvent;
import com.ixlatra.desktop.events.service.RegisterResultEvent;
import com.ixlatra.desktop.events.service.RestoreFileSearchResultEvent;
import com.ixlatra.desktop.events.service.RestoreStatsEvent;
import com.ixlatra.desktop.events.service.ScanCompletedEvent;
import com.ixlatra.desktop.events.service.ScanStartedEvent;
import com.ixlatra.desktop.events.service.VersionsResultEvent;
import com.ixlatra.service.ui.client.ServiceClient;
import com.ixlatra.service.ui.message.AccountMessage;
import com.ixlatra.service.ui.message.AccountResponseMessage;
import com.ixlatra.service.ui.message.ActionCompletedMessage;
import com.ixlatra.service.ui.message.AddFriendDestinationRequestMessage;
import com.ixlatra.service.ui.message.AddFriendDestinationResponseMessage;
import com.ixlatra.service.ui.message.AddRestoreResponseMessage;
import com.ixlatra.service.ui.message.AlertListMessage;
import com.ixlatra.service.ui.message.AttachArchiveRequestMessage;
import com.ixlatra.service.ui.message.BackupCompletedMessage;
import com.ixlatra.service.ui.message.BackupStartedMessage;
import com.ixlatra.service.ui.message.BackupStatsMessage;
import com.ixlatra.service.ui.message.BackupStatsSummaryMessage;
import com.ixlatra.service.ui.message.BackupStoppedMessage;
import com.ixlatra.service.ui.message.ChangePasswordResultMessage;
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
import com.ixlatra.service.ui.message.DataPasswordRequestMessage;
import com.ixlatra.service.ui.message.DataPasswordResponseMessage;
import com.ixlatra.service.ui.message.DeleteArchiveRequestMessage;
import com.ixlatra.service.ui.message.FindArchiveRequestMessage;
import com.ixlatra.service.ui.message.GetAllVersionsResultMessage;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsResultMessage;
import com.ixlatra.service.ui.message.GetConfigResponseMessage;
import com.ixlatra.service.ui.message.GetFileContentsResultMessage;
import com.ixlatra.service.ui.message.GetFreeSpaceResponseMessage;
import com.ixlatra.service.ui.message.GetHistoryLogResponseMessage;
import com.ixlatra.service.ui.message.GetRootPathsResponseMessage;
import com.ixlatra.service.ui.message.IServiceMessage;
import com.ixlatra.service.ui.message.LoadRemotePathRequestMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.ixlatra.service.ui.message.MoveJobRequestMessage;
import com.ixlatra.service.ui.message.PasswordSaltRequestMessage;
import com.ixlatra.service.ui.message.PasswordSaltResponseMessage;
import com.ixlatra.service.ui.message.PingResponseMessage;
import com.ixlatra.service.ui.message.RegisterResultMessage;
import com.ixlatra.service.ui.message.RemoveFriendMessage;
import com.ixlatra.service.ui.message.RemoveFriendResponseMessage;
import com.ixlatra.service.ui.message.ResetBackupCodeRequestMessage;
import com.ixlatra.service.ui.message.ResetBackupCodeResponseMessage;
import com.ixlatra.service.ui.message.RestoreJobsResponseMessage;
import com.ixlatra.service.ui.message.RestoreStartedMessage;
import com.ixlatra.service.ui.message.RestoreStatsMessage;
import com.ixlatra.service.ui.message.RestoreStoppedMessage;
import com.ixlatra.service.ui.message.SaveDestinationMessage;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.ixlatra.service.ui.message.SaveFriendMessage;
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
import com.ixlatra.service.ui.message.UpgradingMessage;
import com.ixlatra.service.ui.message.UseDataPasswordRequestMessage;
import com.ixlatra.service.ui.message.UseDataPasswordResponseMessage;
import com.ixlatra.service.ui.message.UsersMessage;
import com.ixlatra.service.ui.message.VerifyGuestDataPasswordRequestMessage;
import com.ixlatra.service.ui.message.VerifyGuestDataPasswordResponseMessage;
import com.ixlatra.service.ui.message.WebLoginKeyRequestMessage;
import com.ixlatra.service.ui.message.WebLoginKeyResponseMessage;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.event.Publisher;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.messaging.IMessageReceiver;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.ui.IClientReceiver;

import java.io.FileFilter;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Services is the messaging connection to the Service process. Requests to the service go through here, and messages
 * received from the service are published as events to listeners.
 */
public class Services extends Publisher implements IClientReceiver {
    private static final Logger log = Logger.getLogger(Services.class.getName());

    /**
     * Host and port are fixed at construction and only used to build the Location handed to the
     * client.
     */
    private final String host;
    private final int port;
    private final ServiceClient uiClient;

    /**
     * True only after connect has returned without throwing and before connected or disconnected
     * runs; disconnected uses it to tell a failed attempt from a dropped link.
     */
    private boolean connecting;
    private boolean connected;
    /**
     * Set only by stop and never cleared, so once stopping begins every later disconnected call
     * returns without publishing an event.
     */
    private boolean stopping;

    /**
     * Holds whichever instance was constructed most recently; a second construction silently
     * replaces the first.
     */
    private static Services self;

    public static Services getInstance() {
        // The assert only runs when assertions are enabled; without them, a call before any
        // construction returns null instead of failing.
        assert self != null : "Unable to get Services, instance not created yet.";
        return self;
    }

    public Services(String host, int port) {
        this.host = host;
        this.port = port;
        // Registers this object as the client's receiver, so replies from the service arrive at
        // the receiveMessage overloads below.
        this.uiClient = new ServiceClient("CPD", this, new Location(this.host, this.port));

        // Assigned after the client is built, so getInstance sees the instance only once its final
        // fields are set.
        self = this;
    }

    public void stop() {
        // The flag is raised before the client stops so that any disconnected callback caused by
        // stopping is ignored rather than reported as a failure or drop.
        stopping = true;
        uiClient.stop();
    }

    public synchronized void connect() throws IOException {
        // Both flags are cleared first, so if the client's connect throws IOException the instance
        // reads as neither connecting nor connected.
        connected = false;
        connecting = false;
        uiClient.connect(IServiceMessage.class);
        // Reached only when the client call returned normally. Because this method holds the lock,
        // a connected callback arriving on another thread waits and then clears this flag.
        connecting = true;
    }

    public synchronized void connected() {
        // A duplicate call is only logged, so listeners receive a single ConnectedEvent per
        // connection.
        if (!connected) {
            log.finer("Heard Connected Message");
            connected = true;
            connecting = false;
            uiClient.addLogCategory("");  // add all messages to the log file
            // The event is sent while still holding the lock, so listeners run before any
            // concurrent state query or disconnect is processed.
            sendEvent(new ConnectedEvent(this, true));
        } else {
            log.warning("Services already connected!");
        }
    }

    public synchronized void disconnected() {
        // Returns early during shutdown so closing the client produces no failure or disconnect
        // events.
        if (stopping) {
            return;
        }
        // A disconnect during an attempt means the attempt failed. For example, connect returns
        // (connecting true, connected false), then the link drops before connected runs: listeners
        // get ConnectFailedEvent, not DisconnectedEvent.
        if (connecting) {
            connected = false;
            connecting = false;
            sendEvent(new ConnectFailedEvent(this));
        } else if (connected) {
            log.info("DISCONNECTED!");
            connected = false;
            connecting = false;
            sendEvent(new DisconnectedEvent(this));
        }
    }

    /**
     * Synchronized on the same lock as the state changes, so callers on other threads see current
     * flag values.
     */
    public synchronized boolean isConnecting() {
        return connecting;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    /*
     * IClientReceiver
     */
    public void receiveMessage(Message message) {
        // Overload for the base Message type; it publishes nothing and only logs the message.
        log.warning("ClientMessageReceiver: unhandled message=" + message);
    }

    public void receiveMessage(StatusResponseMessage msg) {
        // Messages like this one are republished as they are, so listeners must subscribe to the
        // message class itself rather than to a desktop event type.
        sendEvent(msg);
    }

    public void receiveMessage(RegisterResultMessage message) {
        // Only the result code is carried into the event; the rest of the message is dropped.
        sendEvent(new RegisterResultEvent(this, message.getResultCode()));
    }

    public void receiveMessage(LoginResponseMessage msg) {
        sendEvent(msg);
    }

    public void receiveMessage(ChangePasswordResultMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(ComputerConnectedMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(ComputerDisconnectedMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(BackupStartedMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(BackupStoppedMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(BackupCompletedMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(ScanStatsMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(RestoreStatsMessage message) {
        // Unwraps the restore statistics into a RestoreStatsEvent whose only payload is that stats
        // object.
        sendEvent(new RestoreStatsEvent(this, message.getRestoreStats()));
    }

    public void receiveMessage(BackupStatsMessage message) {
        // The target and source ids are read from the stats object itself and repeated on the
        // event alongside the full stats.
        sendEvent(new BackupStatsEvent(this, message.getBackupStats().getTargetId(), message.getBackupStats().getSourceId(),
            message.getBackupStats()));
    }

    public void receiveMessage(SourceBackupStatsMessage message) {
        // Builds exactly the same event type and fields as the BackupStatsMessage handler, so
        // listeners cannot tell which of the two messages produced it.
        sendEvent(new BackupStatsEvent(this, message.getBackupStats().getTargetId(), message.getBackupStats().getSourceId(),
            message.getBackupStats()));
    }

    public void receiveMessage(BackupStatsSummaryMessage message) {
        // Wraps the summary stats in their own event type, separate from the per-target
        // BackupStatsEvent.
        sendEvent(new BackupStatsSummaryEvent(this, message.getStats()));
    }

    public void receiveMessage(GetFileContentsResultMessage message) {
        // The query data travels with the contents so a listener can match the result to the
        // request that asked for it.
        sendEvent(new FileContentsResultEvent(this, message.getBackupQueryData(), message.getFileContents()));
    }

    public void receiveMessage(GetRootPathsResponseMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(GetFreeSpaceResponseMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(ComputersMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(TargetComputerUsagesMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(AlertListMessage message) {
        sendEvent(new AlertMessageEvent(this, message.getAlerts()));
    }

    /**
     * Received and discarded: no event is published and nothing is logged.
     */
    public void receiveMessage(ComputerUnauthorizedMessage message) {
    }


    public void receiveMessage(GetChildrenFileVersionsResultMessage message) {
        // The three versions handlers below all pair the returned set with its query data, but
        // each uses a distinct event type so listeners can tell a child listing from a version
        // history or a search result.
        sendEvent(new FileVersionsResultEvent(this, message.getBackupQueryData(), message.getFileVersionSet()));
    }

    public void receiveMessage(GetAllVersionsResultMessage message) {
        sendEvent(new VersionsResultEvent(this, message.getBackupQueryData(), message.getVersionSet()));
    }

    public void receiveMessage(SearchFileVersionsResultMessage message) {
        sendEvent(new RestoreFileSearchResultEvent(this, message.getBackupQueryData(), message.getFileVersionSet()));
    }

    public void receiveMessage(GetHistoryLogResponseMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(RestoreStartedMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(RestoreStoppedMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(ScanStartedMessage message) {
        // Scan start and stop are turned into plain events that carry no data from the message.
        sendEvent(new ScanStartedEvent(this));
    }

    public void receiveMessage(ScanStoppedMessage message) {
        // A stopped scan is reported to listeners as ScanCompletedEvent.
        sendEvent(new ScanCompletedEvent(this));
    }

    public void receiveMessage(UpdateLicenseMessage message) {
        sendEvent(message);
    }

    /*
     * Service requests
     */
    public void getHistoryLogFile() {
        uiClient.getHistoryLogFile();
    }

    public void removeAlert(String alertId) {
        uiClient.removeAlert(alertId);
    }

    public void getApplicationStatus() {
        uiClient.getApplicationStatus();
    }

    public void login(String firstName, String lastName, String emailAddress, String password, String licenseKey, boolean register,
        String serverAddress) {
        uiClient.login(firstName, lastName, emailAddress, password, licenseKey, register, serverAddress);
    }

    public void changePassword(String currentPassword, String newPassword) {
        uiClient.changePassword(currentPassword, newPassword);
    }

    public void getRootPaths() {
        uiClient.getRootPaths();
    }

    public void getScanStats() {
        uiClient.getScanStats();
    }

    public void getBackupStats(long targetId) {
        uiClient.getBackupStats(targetId);
    }

    public void getSourceBackupStats(long sourceId) {
        uiClient.getSourceBackupStats(sourceId);
    }

    public void getRestoreStats(long sourceId, long targetId) {
        uiClient.getRestoreStats(sourceId, targetId);
    }

    public void getBackupStatsSummary() {
        uiClient.getBackupStatsSummary();
    }

    public void getComputers() {
        // Always passes true to the client; callers cannot choose the other value here.
        uiClient.getComputers(true);
    }

    public void getRestoreJobs() {
        uiClient.getRestoreJobs();
    }

    public void getChildrenPaths(Path parentPath, Object receiver, Object context) {
        // The receiver and context objects are passed through unchanged to the client with the
        // parent path.
        uiClient.getChildrenPaths(parentPath, receiver, context);
    }

    public void getChildrenFileVersions(long sourceId, long targetId, FileId parentFileId, long timestamp,
        boolean includeDeleted, String dataPassword) {
        // Every argument, including the data password, is forwarded unchanged; this class keeps no
        // copy of it.
        uiClient.getChildrenFileVersions(sourceId, targetId, parentFileId, timestamp, includeDeleted, dataPassword);
    }

    public void searchFileVersions(long sourceId, long targetId, String searchPattern, long fileTimestamp, boolean includeDeleted,
        String dataPassword) {
        uiClient.searchFileVersions(sourceId, targetId, searchPattern, fileTimestamp, includeDeleted, dataPassword);
    }

    public void getAllVersions(long sourceId, long targetId, FileId fileId) {
        uiClient.getAllVersions(sourceId, targetId, fileId);
    }

    public void getFileContents(long sourceId, long targetId, FileId fileId, long fileTimestamp, boolean includeDeleted) {
        uiClient.getFileContents(sourceId, targetId, fileId, fileTimestamp, includeDeleted);
    }

    public void controlRestore(long restoreId, ControlRestoreMessage.Action action) {
        // The action comes from ControlRestoreMessage.Action and is sent together with the restore
        // id.
        uiClient.controlRestore(restoreId, action);
    }

    public void restoreFiles(RestoreJob job, Object requestor) {
        // Forwards to the client's addRestore together with the job and the requestor.
        uiClient.addRestore(job, requestor);
    }

    public void getAlerts() {
        uiClient.getAlerts();
    }

    public void getDestinations() {
        log.finer("Get Destinations");
    }

    public void sendCommand(String command) {
        uiClient.sendCommand(command);
    }

    /**
     * Completion notices are accepted and ignored without logging.
     */
    public void receiveMessage(ActionCompletedMessage message) {
    }

    public void receiveMessage(ShutdownMessage message) {
        log.info("Exiting... (the service is shutting down)");
        // Ends the whole JVM with status 0 on the receiving thread; no listener is notified and no
        // code after this call runs.
        System.exit(0);
    }

    public void receiveMessage(UpgradingMessage message) {
        log.info("The service is upgrading, starting up the UI.  Latest Version:" + message.getNewVersion());
        // The upgrade UI is run first; the process exits only after that call returns.
        UpgradeUI.runUpgradeUI(message.getNewVersion());
        log.info("Exiting... (the service is shutting down)");
        System.exit(0);
    }

    public void receiveMessage(UsersMessage message) {
        sendEvent(message);
    }

    public void removeFriend(int userId) {
        // Sent with sendMessage rather than sendRequest, so no requestor goes with it.
        uiClient.sendMessage(new RemoveFriendMessage(userId));
    }

    public void receiveMessage(RemoveFriendResponseMessage msg) {
        sendEvent(msg);
    }

    public void receiveMessage(SaveFriendResponseMessage msg) {
        sendEvent(msg);
    }

    /**
     * Pause Backups.
     */
    public void pauseBackup(long guid, long resumeTime) {
        // The guid and resume time are passed to the client unchanged.
        uiClient.pauseBackup(guid, resumeTime);
    }

    public void updateAccountInformation(User user, String licenseKey, boolean confirmed) {
        // Sent through sendRequest with a null requestor.
        uiClient.sendRequest(new AccountMessage(user, licenseKey, confirmed), null);
    }

    public void receiveMessage(AccountResponseMessage msg) {
        sendEvent(msg);
    }

    public void receiveMessage(GetConfigResponseMessage msg) {
        sendEvent(msg);
    }

    public void getConfig() {
        uiClient.getConfig();
    }

    /**
     * The requestor is handed to the client together with the config.
     */
    public void updateConfig(ServiceConfig config, Object requestor) {
        uiClient.updateConfig(config, requestor);
    }

    public void receiveMessage(UpdateConfigResponseMessage msg) {
        sendEvent(msg);
    }

    public void receiveMessage(AddRestoreResponseMessage msg) {
        sendEvent(msg);
    }

    public void ping(String msg) {
        uiClient.ping(msg);
    }

    public void receiveMessage(PingResponseMessage msg) {
        sendEvent(msg);
    }

    public void saveDestination(long guid, Computer computer, ComputerConfig computerConfig, Object requestor) {
        // Wraps the guid, computer and its config in one SaveDestinationMessage and sends it with
        // the caller's requestor.
        uiClient.sendRequest(new SaveDestinationMessage(guid, computer, computerConfig), requestor);
    }

    public void saveFriend(int userId, User user, UserConfig userConfig, boolean confirmChangeLocation, Object requestor) {
        // confirmChangeLocation is carried in the message as given; this class does not interpret
        // it.
        uiClient.sendRequest(new SaveFriendMessage(userId, user, userConfig, confirmChangeLocation), requestor);
    }

    public void receiveMessage(SaveDestinationResponseMessage msg) {
        sendEvent(msg);
    }

    public void receiveMessage(RestoreJobsResponseMessage msg) {
        sendEvent(msg);
    }

    //UI COPY
    public void receiveMessage(CopyJobResponseMessage msg) {
        sendEvent(msg);
    }

    public void sendMoveJobRequest(SourceManifestCopyJob sourceManifestCopyJob, String newArchiveLocation, Object requestor) {
        // The copy job and its new archive location travel together in one move request.
        MoveJobRequestMessage request = new MoveJobRequestMessage(sourceManifestCopyJob, newArchiveLocation);
        uiClient.sendRequest(request, requestor);
    }

    public void sendCopyJobRequest(long jobId) {
        // This overload identifies the job by id alone and uses the one-argument sendRequest, so
        // no requestor is attached.
        CopyJobRequestMessage request = new CopyJobRequestMessage();
        request.setJobId(jobId);
        uiClient.sendRequest(request);
    }

    public void sendCopyJobRequest(long source, long target, Object requestor) {
        // This overload names the job by its source and target pair and attaches the caller's
        // requestor.
        CopyJobRequestMessage request = new CopyJobRequestMessage();
        request.setSource(source, target);
        uiClient.sendRequest(request, requestor);
    }

    public void sendCopyJobCancelRequest(long jobId) {
        CopyJobCancelRequestMessage request = new CopyJobCancelRequestMessage(jobId);
        // Cancellation goes out through sendMessage and carries only the job id.
        uiClient.sendMessage(request);
    }

    public void sendComputerConnect(long guid) {
        ComputerConnectRequestMessage request = new ComputerConnectRequestMessage(guid);
        // Sent through sendRequest with a null requestor, like the account update above.
        uiClient.sendRequest(request, null);
    }

    public void sendLoadRemotePath(String path, boolean expand, FileFilter localFileFilter, IMessageReceiver clientReceiver,
        Object tree) {
        // The local file filter is embedded in the request itself, not applied here.
        LoadRemotePathRequestMessage request = new LoadRemotePathRequestMessage(path, expand, localFileFilter);
        // The only request in this class that names its own message receiver and passes an extra
        // tree object to the client.
        uiClient.sendRequest(request, clientReceiver, tree);
    }

    public void getPasswordSalt(String username, String serverAddress, Object requestor) {
        // Both the username and the server address go into the salt request.
        PasswordSaltRequestMessage request = new PasswordSaltRequestMessage(username, serverAddress);
        uiClient.sendRequest(request, requestor);
    }

    public void receiveMessage(PasswordSaltResponseMessage msg) {
        sendEvent(msg);
    }

    public void updateDataPassword(String password, boolean privateDataPassword, Object requestor) {
        // The new password and the private flag are placed together in one request message.
        DataPasswordRequestMessage request = new DataPasswordRequestMessage(password, privateDataPassword);
        uiClient.sendRequest(request, requestor);
    }

    public void receiveMessage(DataPasswordResponseMessage msg) {
        sendEvent(msg);
    }

    public void sendUseDataPassword(String dataPassword, Object requestor) {
        // Sends only the data password, with the caller's requestor.
        UseDataPasswordRequestMessage request = new UseDataPasswordRequestMessage(dataPassword);
        uiClient.sendRequest(request, requestor);
    }

    public void receiveMessage(UseDataPasswordResponseMessage msg) {
        sendEvent(msg);
    }

    public void sendVerifyGuestDataPassword(int userId, String dataPassword, Object requestor) {
        // The guest's user id and the password are sent together in one request.
        VerifyGuestDataPasswordRequestMessage request = new VerifyGuestDataPasswordRequestMessage(userId, dataPassword);
        uiClient.sendRequest(request, requestor);
    }

    public void receiveMessage(VerifyGuestDataPasswordResponseMessage msg) {
        sendEvent(msg);
    }

    public void getWebLoginKey(Object requestor) {
        // The request carries no fields; only the requestor goes with it.
        WebLoginKeyRequestMessage request = new WebLoginKeyRequestMessage();
        uiClient.sendRequest(request, requestor);
    }

    public void receiveMessage(WebLoginKeyResponseMessage msg) {
        sendEvent(msg);
    }

    public void sendAddFriendDestination(String friendOfferCode, Object requestor) {
        // The friend offer code is carried in the request as given.
        AddFriendDestinationRequestMessage request = new AddFriendDestinationRequestMessage(friendOfferCode);
        uiClient.sendRequest(request, requestor);
    }

    public void receiveMessage(AddFriendDestinationResponseMessage msg) {
        sendEvent(msg);
    }

    public void sendResetBackupCode(Object requestor) {
        // The request carries no fields; only the requestor goes with it.
        ResetBackupCodeRequestMessage request = new ResetBackupCodeRequestMessage();
        uiClient.sendRequest(request, requestor);
    }

    public void receiveMessage(ResetBackupCodeResponseMessage msg) {
        sendEvent(msg);
    }

	public void sendCreateFolder(String path, Object requestor) {
		// The target path is logged at info level before the request is built.
		log.info("Send request to CPS to create folder at " + path);
		CreateFolderArchiveRequestMessage request = new CreateFolderArchiveRequestMessage(path);
		uiClient.sendRequest(request, requestor);
		
	}
	
	public void sendFindArchiveRequest(String targetPath, Object requestor) {
		// Logs the path being examined, then sends a request carrying only that path.
		log.info("Send request to CPS to retrieve archive details from " + targetPath);
		FindArchiveRequestMessage request = new FindArchiveRequestMessage(targetPath);
		uiClient.sendRequest(request, requestor);
		
	}
	
	public void sendAttachArchiveRequest(Properties loadArchiveFileProperties, Long destinationComputerGuid, Object requestor) {
		// The boxed guid is placed in the message unchanged, including when it is null.
		AttachArchiveRequestMessage request = new AttachArchiveRequestMessage(loadArchiveFileProperties, destinationComputerGuid);
		uiClient.sendRequest(request, requestor);
		
	}
	
	public void sendDeleteArchiveRequest(Properties archiveProperties) {
		DeleteArchiveRequestMessage request = new DeleteArchiveRequestMessage(archiveProperties);
		// Uses the one-argument sendRequest, so no requestor is attached to the delete request.
		uiClient.sendRequest(request);
		
	}
    
}
