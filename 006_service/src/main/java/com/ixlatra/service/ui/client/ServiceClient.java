/*
 * Wraps a UIClient connection to the service and turns each operation into one message. Calls that
 * need a reply routed back use sendRequest with a receiver or requestor object; the others send
 * fire-and-forget through sendMessage. stop() overrides the base shutdown so the service is told
 * before the session closes. UIConnectCheckTimerTask uses this class in three steps: connect, then
 * getApplicationStatus, then stop after a reply or a failure.
 */
package com.ixlatra.service.ui.client;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.ui.message.AddRestoreMessage;
import com.ixlatra.service.ui.message.AlertRemoveMessage;
import com.ixlatra.service.ui.message.AlertRequestMessage;
import com.ixlatra.service.ui.message.ChangePasswordMessage;
import com.ixlatra.service.ui.message.CommandMessage;
import com.ixlatra.service.ui.message.ControlRestoreMessage;
import com.ixlatra.service.ui.message.ExitingMessage;
import com.ixlatra.service.ui.message.GetAllVersionsMessage;
import com.ixlatra.service.ui.message.GetBackupStatsMessage;
import com.ixlatra.service.ui.message.GetBackupStatsSummaryMessage;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsMessage;
import com.ixlatra.service.ui.message.GetChildrenPathsMessage;
import com.ixlatra.service.ui.message.GetComputersMessage;
import com.ixlatra.service.ui.message.GetConfigRequestMessage;
import com.ixlatra.service.ui.message.GetFileContentsMessage;
import com.ixlatra.service.ui.message.GetFreeSpaceMessage;
import com.ixlatra.service.ui.message.GetHistoryLogMessage;
import com.ixlatra.service.ui.message.GetRestoreStatsMessage;
import com.ixlatra.service.ui.message.GetRootPathsMessage;
import com.ixlatra.service.ui.message.GetScanStatsMessage;
import com.ixlatra.service.ui.message.GetSourceBackupStatsMessage;
import com.ixlatra.service.ui.message.LoginRequestMessage;
import com.ixlatra.service.ui.message.PauseBackupMessage;
import com.ixlatra.service.ui.message.PauseSystemMessage;
import com.ixlatra.service.ui.message.PingRequestMessage;
import com.ixlatra.service.ui.message.RestoreJobsRequestMessage;
import com.ixlatra.service.ui.message.ResumeSystemMessage;
import com.ixlatra.service.ui.message.SearchFileVersionsMessage;
import com.ixlatra.service.ui.message.StatusQueryMessage;
import com.ixlatra.service.ui.message.StopServiceMessage;
import com.ixlatra.service.ui.message.UpdateConfigRequestMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.ui.IClientReceiver;
import com.renrilin.messaging.ui.UIClient;
import com.renrilin.utils.SystemProperties;

import java.util.logging.Logger;

public class ServiceClient extends UIClient {
    private static final Logger log = Logger.getLogger(ServiceClient.class.getName());

    public ServiceClient(String appCode, IClientReceiver reciever, ILocation location) {
        super(appCode, reciever, location);
    }

    /**
     * Same as the three-argument form, but also hands an IMessageProvider to UIClient.
     */
    public ServiceClient(String appCode, IMessageProvider provider, IClientReceiver receiver, ILocation location) {
        super(appCode, provider, receiver, location);
    }

    @Override
    public void stop() {
        // ExitingMessage is sent only while the inherited server session is still open. The 500 ms
        // sleep gives it time to go out before close(). An interrupt skips the rest of the wait
        // but still closes the session and calls super.stop().
        if (serverSession != null) {
            if (!serverSession.isClosed()) {
                sendMessage(new ExitingMessage());
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            }
            serverSession.close();
        }
        super.stop();
    }

    /**
     * The query carries the app code, the OS user name and the user home directory. The connect
     * check counts a StatusResponseMessage to this query as success.
     */
    public void getApplicationStatus() {
        final String appCode = getAppCode();
        final String username = System.getProperty("user.name");
        final String userHome = SystemProperties.getUserHome();
        log.info("Getting initial application state for " + appCode + ", username=" + username + ", userHome="
                + userHome);
        sendMessage(new StatusQueryMessage(appCode, username, userHome));
    }

    public void sendCommand(String command) {
        log.info("Sent '" + command + "' to LorbeTecService.");
        sendMessage(new CommandMessage(command));
    }

    /**
     * Uses sendRequest with both a receiver and a context object, unlike the plain sends below.
     */
    public void getChildrenPaths(Path parentPath, Object receiver, Object context) {
        sendRequest(new GetChildrenPathsMessage(parentPath), receiver, context);
    }

    public void getAllVersions(long sourceId, long targetId, FileId fileId) {
        // Always sends timestamp 0 and includeDeleted true; only the three ids vary.
        sendMessage(new GetAllVersionsMessage(new BackupQueryData(sourceId, targetId, fileId, 0, true)));
    }

    public void getChildrenFileVersions(long sourceId, long targetId, FileId fileId, long timestamp,
            boolean includeDeleted, String dataPassword) {
        sendMessage(new GetChildrenFileVersionsMessage(new BackupQueryData(sourceId, targetId, fileId, timestamp,
            includeDeleted), dataPassword));
    }

    public void getAlerts() {
        sendMessage(new AlertRequestMessage());
    }

    public void resumeSystem() {
        sendMessage(new ResumeSystemMessage());
    }

    public void controlRestore(long restoreId, ControlRestoreMessage.Action action) {
        sendMessage(new ControlRestoreMessage(restoreId, action));
    }

    public void getFileContents(long sourceId, long targetId, FileId fileId, long timestamp, boolean includeDeleted) {
        sendMessage(new GetFileContentsMessage(new BackupQueryData(sourceId, targetId, fileId, timestamp, includeDeleted)));
    }

    public void addRestore(RestoreJob job, Object requestor) {
        sendRequest(new AddRestoreMessage(job), requestor);
    }

    public void searchFileVersions(long sourceId, long targetId, String searchRegex, long timestamp,
            boolean includeDeleted, String dataPassword) {
        // Searches are not tied to one file, so FileId.NULL_ID fills the file slot and the regex
        // and data password travel beside the query.
        sendMessage(new SearchFileVersionsMessage(new BackupQueryData(sourceId, targetId, FileId.NULL_ID, timestamp,
            includeDeleted), searchRegex, dataPassword));
    }

    public void getRootPaths() {
        sendMessage(new GetRootPathsMessage());
    }

    public void getFreeSpace(Path path) {
        sendMessage(new GetFreeSpaceMessage(path));
    }

    public void getScanStats() {
        sendMessage(new GetScanStatsMessage());
    }

    /**
     * The no-argument form sends target id 0; the overload below sends the caller's id.
     */
    public void getBackupStats() {
        sendMessage(new GetBackupStatsMessage(0));
    }

    public void getBackupStats(long targetId) {
        sendMessage(new GetBackupStatsMessage(targetId));
    }

    public void getRestoreStats(long sourceId, long targetId) {
        sendMessage(new GetRestoreStatsMessage(sourceId, targetId));
    }

    /**
     * As with getBackupStats, the no-argument form sends source id 0.
     */
    public void getSourceBackupStats() {
        sendMessage(new GetSourceBackupStatsMessage(0));
    }

    public void getSourceBackupStats(long sourceId) {
        sendMessage(new GetSourceBackupStatsMessage(sourceId));
    }

    public void removeAlert(String alertId) {
        sendMessage(new AlertRemoveMessage(alertId));
    }

    public void login(String firstName, String lastName, String username, String password, String licenseKey,
            boolean register, String serverAddress) {
        // The message constructor takes register before licenseKey, the reverse of this method's
        // parameter order.
        sendMessage(new LoginRequestMessage(firstName, lastName, username, password, register, licenseKey,
            serverAddress));
    }

    public void changePassword(String curretPassword, String newPassword) {
        ChangePasswordMessage message = new ChangePasswordMessage();
        // The current password is stored with setCurrentPasswordHash exactly as passed; nothing
        // here hashes it.
        message.setCurrentPasswordHash(curretPassword);
        message.setNewPassword(newPassword);
        sendMessage(message);
    }

    public void getComputers(boolean includeEvents) {
        sendMessage(new GetComputersMessage(includeEvents));
    }

    public void getRestoreJobs() {
        sendMessage(new RestoreJobsRequestMessage());
    }

    public void getHistoryLogFile() {
        sendMessage(new GetHistoryLogMessage());
    }

    public void pauseSystem(int minutes) {
        sendMessage(new PauseSystemMessage(minutes));
    }

    public void getBackupStatsSummary() {
        sendMessage(new GetBackupStatsSummaryMessage());
    }

    /**
     * Sends the same ExitingMessage as stop() but leaves the session open.
     */
    public void exiting() {
        sendMessage(new ExitingMessage());
    }

    public void stopService() {
        sendMessage(new StopServiceMessage());
    }

    public void pauseBackup(long guid, long resumeTime) {
        sendMessage(new PauseBackupMessage(guid, resumeTime));
    }

    public void getConfig() {
        // Sent as a request with a null requestor; ping() below does the same.
        sendRequest(new GetConfigRequestMessage(), null);
    }

    public void updateConfig(ServiceConfig config, Object requestor) {
        // The requestor goes with the request, unlike getConfig.
        sendRequest(new UpdateConfigRequestMessage(config), requestor);
    }

    public void ping(String msg) {
        sendRequest(new PingRequestMessage(msg), null);
    }
}
