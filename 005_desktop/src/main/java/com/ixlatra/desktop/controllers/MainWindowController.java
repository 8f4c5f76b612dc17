/*
 * Connects the main window's panels and the backup service to one UI listener built around this
 * controller, and turns the typed events that reach it into model updates or service requests.
 * When the session is already logged in and authorized, or once a login or license update
 * succeeds, loadModel sends a batch of requests and ends with a ping tagged MODEL_LOADED. The
 * reply to that ping marks the license model as logged in and opens the window. Requests started
 * from a panel pass the originating event or panel as context, so the matching response handler
 * can send errors back to the panel that asked. Three stats pollers are registered with
 * SystemWatcher and are started, stopped and fed by the stats handlers.
 */
package com.ixlatra.desktop.controllers;

import com.ixlatra.common.Computer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.ixlatra.desktop.AppTimer;
import com.ixlatra.desktop.LorbeTecDesktop;
import com.ixlatra.desktop.DesktopCommand;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.actions.ShowDestinationsAction;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.events.AlertMessageEvent;
import com.ixlatra.desktop.events.NextClickEvent;
import com.ixlatra.desktop.events.service.BackupStatsEvent;
import com.ixlatra.desktop.events.service.BackupStatsSummaryEvent;
import com.ixlatra.desktop.events.service.DisconnectedEvent;
import com.ixlatra.desktop.events.service.RestoreStatsEvent;
import com.ixlatra.desktop.events.service.ScanCompletedEvent;
import com.ixlatra.desktop.events.service.ScanStartedEvent;
import com.ixlatra.desktop.messageitems.FriendInviteRequestMessage;
import com.ixlatra.desktop.messageitems.FriendSpaceRequestMessage;
import com.ixlatra.desktop.messageitems.MissingDataPasswordMessage;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.poller.BackupStatsPoller;
import com.ixlatra.desktop.poller.RestoreStatsPoller;
import com.ixlatra.desktop.poller.ScanStatsPoller;
import com.ixlatra.desktop.task.HistoryPanel;
import com.ixlatra.desktop.task.backup.BackupDestination;
import com.ixlatra.desktop.task.backup.BackupDestinationPortlet;
import com.ixlatra.desktop.task.backup.BackupPanel;
import com.ixlatra.desktop.task.backup.BackupSourcePanel;
import com.ixlatra.desktop.task.destinations.DestinationsPanel;
import com.ixlatra.desktop.task.friends.FriendPanel;
import com.ixlatra.desktop.task.restore.RestorePanel;
import com.ixlatra.desktop.task.restore.RestorePanelController;
import com.ixlatra.desktop.task.settings.SettingsPanel;
import com.ixlatra.desktop.view.LoginPanel;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.CPText;
import com.ixlatra.service.backup.BackupStatsSummary;
import com.ixlatra.service.ui.message.AccountResponseMessage;
import com.ixlatra.service.ui.message.BackupCompletedMessage;
import com.ixlatra.service.ui.message.BackupStartedMessage;
import com.ixlatra.service.ui.message.ChangePasswordResultMessage;
import com.ixlatra.service.ui.message.ComputerConnectedMessage;
import com.ixlatra.service.ui.message.ComputerDisconnectedMessage;
import com.ixlatra.service.ui.message.ComputersMessage;
import com.ixlatra.service.ui.message.DataPasswordResponseMessage;
import com.ixlatra.service.ui.message.GetConfigResponseMessage;
import com.ixlatra.service.ui.message.GetFreeSpaceResponseMessage;
import com.ixlatra.service.ui.message.GetHistoryLogResponseMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.ixlatra.service.ui.message.PasswordSaltResponseMessage;
import com.ixlatra.service.ui.message.PingResponseMessage;
import com.ixlatra.service.ui.message.RemoveFriendResponseMessage;
import com.ixlatra.service.ui.message.RestoreJobsResponseMessage;
import com.ixlatra.service.ui.message.RestoreStartedMessage;
import com.ixlatra.service.ui.message.RestoreStoppedMessage;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.ixlatra.service.ui.message.SaveFriendResponseMessage;
import com.ixlatra.service.ui.message.ScanStatsMessage;
import com.ixlatra.service.ui.message.TargetComputerUsagesMessage;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.ixlatra.service.ui.message.UpdateLicenseMessage;
import com.ixlatra.service.ui.message.UseDataPasswordResponseMessage;
import com.ixlatra.service.ui.message.UsersMessage;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.exception.DebugException;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.UIListener;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;
import com.renrilin.watcher.SystemWatcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Scanner;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;

public class MainWindowController implements BackupDestinationPortlet.Event.Listener, SettingsPanel.Event.Listener,
        FriendPanel.Event.Listener, MainWindow.Event.Listener, LoginPanel.Event.Listener {

    /**
     * The general logger is named after the desktop application class, while bslog and slog use
     * the stats classes' names, so the FINER dumps of backup and scan stats can be turned on
     * without raising the level of the general log.
     */
    private final static Logger log = Logger.getLogger(LorbeTecDesktop.class.getName());
    private final static Logger bslog = Logger.getLogger(BackupStats.class.getName());
    private final static Logger slog = Logger.getLogger(ScanStats.class.getName());

    /**
     * Serves as both the AppTimer key and the ping payload, which is how PingResponseMessage
     * recognises the ping sent at the end of loadModel and stops the same timer.
     */
    private static final String MODEL_LOADED = "ModelLoaded";
    private final MainWindow mainWindow;
    private final RestorePanelController restorePanelController;
    private final AppModel appModel;
    private final Services services;
    private final IListener listener;
    private final BackupStatsPoller backupPoller;
    private final ScanStatsPoller scanPoller;
    private final RestoreStatsPoller restorePoller;
    /**
     * One day through Time.DAY, added to the current time when a destination's backup is paused,
     * so a pause resumes by itself a day later.
     */
    private static long BACKUP_PAUSE_MILLIS = Time.DAY;

    public MainWindowController(MainWindow mainWindow, AppModel appModel, Services services) {
        this.mainWindow = mainWindow;
        this.appModel = appModel;
        this.services = services;

        // The listener has to exist before the window, its panels and the services are wired to
        // it; every registration below shares this one instance.
        this.listener = new UIListener(this, mainWindow.getShell());
        this.mainWindow.setListener(listener);

        this.restorePanelController = new RestorePanelController(mainWindow.getRestorePanel());

        // Along with the general window listeners, the backup panel's message center is subscribed
        // only to the listed reply, close, show-panel, data-password and save-source events.
        this.mainWindow.addListeners(listener);
        // listen for MessageCenter items as well
        this.mainWindow
                .getBackupPanel()
                .addListener(
                        listener,
                        MessageItem.Event.MessageItemCloseEvent.class,
                        FriendSpaceRequestMessage.FriendSpaceRequestReplyEvent.class,
                        FriendInviteRequestMessage.FriendInviteRequestReplyEvent.class,
                        MessageItem.Event.MessageItemShowPanelEvent.class,
                        MissingDataPasswordMessage.UseDataPasswordEvent.class,
                        BackupSourcePanel.Event.SaveBackupSourceEvent.class,
                        FriendPanel.Event.ShowPanelEvent.class);
        this.mainWindow.getPreferencesPanel().addListener(listener);
        this.mainWindow.getTaskList().addListener(listener);
        this.mainWindow.getBackupPanel().getDestinations().addListener(listener);
        // The friend panel is registered only when the window has created one.
        if (this.mainWindow.getFriendPanel() != null) {
            this.mainWindow.getFriendPanel().addListener(listener);
        }
        // The restore panel is subscribed only to the data-password form event, so a password
        // typed there reaches the same sendUseDataPassword path as one typed in the backup panel's
        // messages.
        this.mainWindow.getRestorePanel().addListener(listener, MissingDataPasswordMessage.UseDataPasswordEvent.class);

        if (this.services != null) {
            // Subscribes to every IEvent from the service connection; events with no more specific
            // overload end up in the catch-all handleEvent(IEvent).
            this.services.addListener(listener, IEvent.class);
        }

        // The backup poller starts at once. The scan poller is only started by ScanStartedEvent,
        // and the restore poller is registered but not started here.
        this.backupPoller = new BackupStatsPoller(services, this.appModel.getBackupStats(), this.appModel
                .getDesktopProperties());
        SystemWatcher.addSystemCheck(this.backupPoller);
        backupPoller.go();

        this.scanPoller = new ScanStatsPoller(services, this.appModel.getDesktopProperties());
        SystemWatcher.addSystemCheck(this.scanPoller);

        this.restorePoller = new RestoreStatsPoller(services, this.appModel.getRestoreJobQueueModel(), this.appModel
                .getDesktopProperties());
        SystemWatcher.addSystemCheck(this.restorePoller);

        // With an existing authorized session, loading starts at once and the window stays closed
        // until the MODEL_LOADED ping comes back; otherwise the window opens straight away so the
        // user can log in.
        boolean loggedIn = this.appModel.isLoggedInAndAuthorized();

        if (loggedIn) {
            // we can skip login entirely, start loading the UI
            loadModel();
        } else {
            // we must login
            this.mainWindow.open();
        }
    }

    public MainWindow getMainWindow() {
        return this.mainWindow;
    }

    /**
     * Must be a valid license, and logged in.
     */
    private void loadModel() {
        // Checked only when assertions are enabled; callers reach this method only after a
        // successful login or a license update that leaves the model logged in and authorized.
        assert appModel.getLicenseModel().isAuthorized();

        // Starts the timer and sends each load request without waiting for replies; the results
        // come back later as separate response messages handled below.
        AppTimer.begin(MODEL_LOADED);
        services.getConfig();
        services.getComputers();
        services.getBackupStatsSummary();
        services.getAlerts();
        services.getRestoreJobs();
        // Sent last so that its echo, handled in PingResponseMessage, serves as the signal that
        // loading is done.
        services.ping(MODEL_LOADED);
    }

    public AppModel getAppModel() {
        return appModel;
    }

    /**
     * Catch-all for events with no more specific overload; they are only logged at FINE.
     */
    public void handleEvent(IEvent event) {
        log.fine("Unhandled event=" + event);
    }

    /**
     * On success the model loads; on failure errors are shown only if the login panel is the
     * current panel, otherwise they are dropped.
     */
    public void handleEvent(LoginResponseMessage event) {
        if (event.isSuccess()) {
            // succsessful login, load the model
            log.info("Login Successfull!");
            loadModel();
        } else {
            if ((mainWindow.getCurrentPanel() instanceof LoginPanel)) {
                log.info("Login Failed!");
                LoginPanel panel = (LoginPanel) mainWindow.getCurrentPanel();
                panel.showErrors(event.getErrors());
            }
        }
    }

    /**
     * Only the MODEL_LOADED ping counts. Setting loggedIn here is what stops later
     * UpdateLicenseMessage events from loading the model a second time. The isOpen check covers
     * the case where the constructor already opened the window for login.
     */
    public void handleEvent(PingResponseMessage msg) {
        if (msg.getMessage().equals(MODEL_LOADED)) {
            AppTimer.end(MODEL_LOADED);
            appModel.getLicenseModel().setLoggedIn(true);
            appModel.getLicenseModel().notifyUpdate();
            if (!mainWindow.isOpen()) {
                mainWindow.open();
            }
        }
    }

    /**
     * The config password is updated first, then the license and the data-password flag. The model
     * loads only if the result is authorized and not yet logged in; for example, a first
     * authorizing update triggers loadModel, while updates after the MODEL_LOADED ping find
     * loggedIn true and do nothing more.
     */
    public void handleEvent(UpdateLicenseMessage event) {
        if (event.isUpdateConfigPassword()) {
            // update the config password
            appModel.getConfigModel().getConfig().serviceUI.autoLoginPasswordHash.setValue(event.getPassword());
        }
        appModel.getLicenseModel().setLicense(event.getLicense(), event.isAuthenticated(), event.getPassword());
        appModel.getSystem().setDataPassword(event.isDataPassword());

        // load the model
        if (appModel.isLoggedInAndAuthorized() && !appModel.getLicenseModel().isLoggedIn()) {
            loadModel();
        }
    }

    /**
     * On failure the current config model is left unchanged.
     */
    public void handleEvent(GetConfigResponseMessage msg) {
        if (msg.isSuccess()) {
            appModel.getConfigModel().setConfig(msg.getConfigXml());
        }
    }

    /**
     * Moves the window to the login panel, with no extra argument.
     */
    public void handleEvent(NextClickEvent event) {
        mainWindow.showPanel(LoginPanel.class, null);
    }

    /**
     * Swaps in the alert list and notifies its views in one step.
     */
    public void handleEvent(AlertMessageEvent event) {
        appModel.getAlertsListModel().updateMessages(event.getAlerts());
        appModel.getAlertsListModel().notifyUpdate();
    }

    /**
     * The SWT MessageBox is modal, so closing the display waits until the user dismisses the
     * error; after that the desktop exits.
     */
    public void handleEvent(DisconnectedEvent event) {
        log.log(Level.WARNING, "Disconnected from LorbeTecService");

        MessageBox messageBox = new MessageBox(this.mainWindow.getShell(), SWT.ICON_ERROR | SWT.OK);
        final String appName = CPText.getString("application.name");
        messageBox.setText(CPText.getString("error.critical.title"));
        messageBox.setMessage(CPText.getString("error.connect.failed", new Object[] { appName }));
        messageBox.open();

        // Close desktop
        this.mainWindow.getShell().getDisplay().close();
    }

    /**
     * Replaces the user list, keeping which user is this one, then tells the social model that
     * every user's connection state may have changed.
     */
    public void handleEvent(UsersMessage message) {
        appModel.getUsers().setUsers(message.getMyUserId(), message.getUsers().toArray(new User[0]));
        appModel.getSocial().notifyAllUserConnected();
    }

    /**
     * Replaces the computer list, then prunes backup stats against the new list before requesting
     * fresh stats per computer. A computer that is both a target (or available target) and a
     * source gets both a target and a source stats request.
     */
    public void handleEvent(ComputersMessage message) {
        ComputerListModel computerListModel = appModel.getSocial().getComputers();
        computerListModel.setComputers(message.getComputers().toArray(new Computer[0]));
        appModel.getSocial().notifyAllUserConnected();
        appModel.getBackupStats().cleanup(computerListModel, appModel.getModelNotifyPoller());
        for (Computer c : message.getComputers()) {
            if (c.isTarget() || c.isAvailableTarget()) {
                services.getBackupStats(c.getGuid());
            }
            if (c.isSource()) {
                services.getSourceBackupStats(c.getGuid());
            }
        }
    }

    /**
     * Usages are cleared first so usages missing from this message disappear. Usages whose source
     * GUID matches no known computer are skipped.
     */
    public void handleEvent(TargetComputerUsagesMessage message) {
        appModel.getSocial().getComputers().clearUsages();
        Collection<TargetComputerUsage> usages = message.getTargetComputerUsages();
        for (TargetComputerUsage usage : usages) {
            ComputerModel cm = appModel.getComputer(usage.getSourceGuid());
            if (cm != null) {
                cm.addUsage(usage);
            }
        }
    }

    /**
     * The close event's source is the message item itself, and its id tells the service which
     * alert to delete.
     */
    public void handleEvent(final MessageItem.Event.MessageItemCloseEvent event) {
        final MessageItem messageItem = (MessageItem) event.getSource();
        services.removeAlert(messageItem.getMessageId());
    }

    /**
     * Only a panel name equal to SettingsPanel's simple name, ignoring case, is handled. The tab
     * name must match a SettingsPanel.Tabs constant exactly, since Enum.valueOf throws for any
     * other name.
     */
    public void handleEvent(final MessageItem.Event.MessageItemShowPanelEvent event) {
        if (SettingsPanel.class.getSimpleName().equalsIgnoreCase(event.getPanelName())) {
            final SettingsPanel panel = mainWindow.getPreferencesPanel();
            mainWindow.showTask(panel, event);
            final SettingsPanel.Tabs tab = Enum.valueOf(SettingsPanel.Tabs.class, event.getTabName());
            panel.selectTab(tab);
        }
    }

    public void handleEvent(final DestinationsPanel.Event.ShowPanelEvent event) {
        ActionManager.run(new ShowDestinationsAction());
    }

    /**
     * The history log is requested again each time the panel is shown; the lines arrive later
     * through GetHistoryLogResponseMessage.
     */
    public void handleEvent(final HistoryPanel.Event.ShowPanelEvent event) {
        mainWindow.showTask(mainWindow.getHistoryPanel(), event);
        if (services != null) {
            services.getHistoryLogFile();
        }
    }

    public void handleEvent(final BackupPanel.Event.ShowPanelEvent event) {
        mainWindow.getShell().forceFocus();
        mainWindow.showTask(mainWindow.getBackupPanel(), event);
    }

    /**
     * Reverting before showing throws away unsaved edits from the last time the settings panel was
     * open.
     */
    public void handleEvent(SettingsPanel.Event.ShowPanelEvent event) {
        mainWindow.getPreferencesPanel().revert();
        mainWindow.showTask(mainWindow.getPreferencesPanel(), event);
    }

    public void handleEvent(final RestorePanel.Event.ShowPanelEvent event) {
        // Resets the restore controller to the GUID carried by the event, with 0 as the second
        // argument, before the panel becomes visible.
        restorePanelController.reset(event.getGuid(), 0);
        mainWindow.getShell().forceFocus();
        mainWindow.showTask(mainWindow.getRestorePanel(), event);
    }

    public void handleEvent(final FriendPanel.Event.ShowPanelEvent event) {
        mainWindow.showTask(mainWindow.getFriendPanel(), event);
    }

    /**
     * Only a known, non-empty computer that is not already connected is updated, so a repeated
     * connect message keeps the first connect time instead of resetting it.
     */
    public void handleEvent(ComputerConnectedMessage event) {
        log.info("Computer connected " + event.getGuid());
        ComputerModel c = appModel.getSocial().getComputers().getComputer(event.getGuid());
        if (c != null && !c.isEmpty() && !c.isConnected()) {
            c.setConnectedTimeInMillis(Time.getNowInMillis());
            c.notifyUpdate();
            appModel.getSocial().notifyUserConnected(c.getUserId());
        }
    }

    /**
     * A connect time of 0 marks the computer as disconnected; the disconnect code and next retry
     * time are stored so its view can show why and when it will reconnect.
     */
    public void handleEvent(ComputerDisconnectedMessage event) {
        log.info("Computer disconnected " + event.getGuid());
        ComputerModel c = appModel.getSocial().getComputers().getComputer(event.getGuid());
        if (c != null) {
            c.setConnectedTimeInMillis(0);
            c.setDisconnectedCode(event.getDisconnectedCode());
            c.setReconnectTime(event.getNextRetryTime());
            c.notifyUpdate();
            appModel.getSocial().notifyUserConnected(c.getUserId());
        }
    }

    /**
     * Splits the raw history bytes into lines, decoded as UTF-8; empty bytes give an empty list,
     * which still replaces the old messages.
     */
    public void handleEvent(final GetHistoryLogResponseMessage event) {
        final LinkedList<String> messages = new LinkedList<String>();
        final ByteArrayInputStream is = new ByteArrayInputStream(event.getHistoryBytes());
        Scanner input = null;
        try {
            // read the history as UTF8
            input = new Scanner(is, "UTF8");
            while (input.hasNextLine()) {
                final String line = input.nextLine();
                messages.add(line);
            }
        } finally {
            // The Scanner and the byte stream are both closed in finally; a close failure on the
            // stream is only logged and does not stop the model update.
            if (input != null) {
                input.close();
            }
            try {
                is.close();
            } catch (IOException e) {
                log.log(Level.WARNING, e.toString(), e);
            }
        }
        log.log(Level.INFO, "History received with {0} lines.", messages.size());
        appModel.getHistoryModel().setMessages(messages);
        appModel.getHistoryModel().notifyUpdate();
    }

    /**
     * The scan poller runs only while a scan is in progress, from ScanStartedEvent to
     * ScanCompletedEvent.
     */
    public void handleEvent(final ScanStartedEvent event) {
        scanPoller.go();
    }

    public void handleEvent(final ScanCompletedEvent event) {
        scanPoller.stop();
    }

    public void handleEvent(final ScanStatsMessage event) {
        if (slog.isLoggable(Level.FINER)) {
            slog.finer(event.getScanStats().toString());
        }
        // Tells the scan poller a reply arrived before the new stats are stored and views
        // notified.
        scanPoller.received();
        appModel.getScanStats().setScanStats(event.getScanStats());
        appModel.getScanStats().notifyUpdate();
    }

    /**
     * Records a running backup under the target id or the source id, depending on which side this
     * computer plays.
     */
    public void handleEvent(BackupStartedMessage event) {
        if (event.isTarget()) {
            appModel.getBackupStats().addTarget(event.getTargetId());
        } else {
            appModel.getBackupStats().addSource(event.getSourceId());
        }
    }

    /**
     * Removes the finished backup from the running set, then asks for fresh stats for that side so
     * its final numbers are shown.
     */
    public void handleEvent(BackupCompletedMessage event) {
        if (event.isTarget()) {
            appModel.getBackupStats().removeTarget(event.getTargetId());
            services.getBackupStats(event.getTargetId());
        } else {
            appModel.getBackupStats().removeSource(event.getSourceId());
            services.getSourceBackupStats(event.getSourceId());
        }
    }

    public void handleEvent(BackupStatsEvent event) {
        if (bslog.isLoggable(Level.FINER)) {
            bslog.finer(event.getBackupStats().toString());
        }
        // The poller is told which target or source answered, based on the stats' own target flag,
        // before the stats are merged with the current computer list.
        if (event.getBackupStats().isBackupTarget()) {
            backupPoller.receiveTarget(event.getTargetId());
        } else {
            backupPoller.receiveSource(event.getSourceId());
        }
        appModel.getBackupStats().setBackupStats(event.getBackupStats(), appModel.getComputers());
    }

    public void handleEvent(BackupStatsSummaryEvent event) {
        BackupStatsSummary statsSummary = event.getBackupStatsSummary();
        appModel.getSystem().setBackupStatsSummary(statsSummary);
    }

    /**
     * Only the target side requests restore stats; a start message on the source side is ignored.
     */
    public void handleEvent(RestoreStartedMessage event) {
        if (event.isTarget()) {
            long targetId = event.getTargetId();
            long sourceId = event.getSourceId();

            // request the stats
            services.getRestoreStats(sourceId, targetId);
        }
    }

    public void handleEvent(RestoreStoppedMessage event) {
        // A stop message may carry no stats; when it does, it is treated like a stats reply, so
        // the poller is told and the queue model updated.
        if (event.getRestoreStats() != null) {
            restorePoller.receive(event.getRestoreStats().getRestoreId());
            appModel.getRestoreJobQueueModel().setRestoreStats(event.getRestoreStats());
        }
    }

    /**
     * Same steps as RestoreStoppedMessage, guarded by the same null check.
     */
    public void handleEvent(RestoreStatsEvent event) {
        if (event.getRestoreStats() != null) {
            restorePoller.receive(event.getRestoreStats().getRestoreId());
            appModel.getRestoreJobQueueModel().setRestoreStats(event.getRestoreStats());
        }
    }

    public void handleEvent(ChangePasswordResultMessage msg) {
        mainWindow.getPreferencesPanel().showErrors(msg.getErrors(), null);
    }

    public void handleEvent(AccountResponseMessage msg) {
        mainWindow.getPreferencesPanel().showErrors(msg.getErrors(), msg.getLicenseKeyComputerName());
    }

    public void handleEvent(RemoveFriendResponseMessage msg) {
        mainWindow.getFriendPanel().showErrors(msg.getErrors());
    }

    /**
     * The accept or decline is applied to a clone rather than the model's own User object, and the
     * reply event is sent as context. The alert is removed in every case, including when the
     * friend is unknown and only a warning is logged.
     */
    public void handleEvent(FriendSpaceRequestMessage.FriendSpaceRequestReplyEvent event) {
        final UserModel userModel = appModel.getSocial().getUsers().getUser(event.getFriendUserId());
        if (userModel != null) {
            User friend = (User) userModel.getUserObject().clone();
            if (event.isAccept()) {
                // accepting is easy, just flip the flag
                friend.setOffered(true);
                services.saveFriend(friend.getUserId(), friend, null, false, event);
            } else {
                // decline
                friend.setRequestSpaceCode("D");
                services.saveFriend(friend.getUserId(), friend, null, false, event);
            }
        } else {
            final DebugException e = new DebugException(
                    "Unable to handle FriendSpaceRequestReplyEvent, unknown friend, friendUserId="
                            + event.getFriendUserId());
            log.log(Level.WARNING, e.toString(), e);
        }
        // lastly, remove the alert
        final MessageItem messageItem = (MessageItem) event.getSource();
        services.removeAlert(messageItem.getMessageId());
    }

    /**
     * Same flow as the space request reply, but the friendship status is set to "A" for accept or
     * "D" for decline.
     */
    public void handleEvent(FriendInviteRequestMessage.FriendInviteRequestReplyEvent event) {
        final UserModel userModel = appModel.getSocial().getUsers().getUser(event.getFriendUserId());
        if (userModel != null) {
            User friend = (User) userModel.getUserObject().clone();
            if (event.isAccept()) {
                // accepting is easy, just flip the flag
                friend.setFriendshipStatus("A");
                services.saveFriend(friend.getUserId(), friend, null, false, event);
            } else {
                // decline
                friend.setFriendshipStatus("D");
                services.saveFriend(friend.getUserId(), friend, null, false, event);
            }
        } else {
            final DebugException e = new DebugException(
                    "Unable to handle FriendInviteRequestReplyEvent, unknown friend, friendUserId="
                            + event.getFriendUserId());
            log.log(Level.WARNING, e.toString(), e);
        }
        // lastly, remove the alert
        final MessageItem messageItem = (MessageItem) event.getSource();
        services.removeAlert(messageItem.getMessageId());
    }

    /**
     * A clone of the computer is marked as a target and saved; the event passed as context routes
     * the SaveDestinationResponseMessage back to the destinations portlet.
     */
    public void handleEvent(final BackupDestination.Event.StartUsingEvent event) {
        Computer computer = (Computer) event.getComputer().getComputerObject().clone();
        computer.setTarget(true);
        services.saveDestination(computer.getGuid(), computer, null, event);
    }

    /**
     * Acts only for a target with backup stats on record. Pausing sends now plus one day as the
     * resume time; for example, at now = 1,000 ms it sends 1,000 + Time.DAY. Resuming sends 0.
     */
    public void handleEvent(BackupDestination.Event.ControlBackupDestinationEvent event) {
        ComputerModel cm = event.getComputer();
        if (cm != null) {
            BackupStats bs = appModel.getBackupStats().getTargetBackupStats(cm.getGuid()).getStats();
            if (bs != null) {
                long resumeAt = event.isPause() ? Time.getNowInMillis() + BACKUP_PAUSE_MILLIS : 0;
                services.pauseBackup(cm.getGuid(), resumeAt);
            }
        }
    }

    /**
     * Only errors from the friend panel's own submit are shown; replies to space or invite
     * requests are ignored here because their alert is already removed.
     */
    public void handleEvent(SaveFriendResponseMessage msg) {
        Object requestor = msg.getContext();
        if (requestor instanceof FriendPanel.Event.FriendSubmitEvent) {
            mainWindow.getFriendPanel().showErrors(msg.getErrors());
        } else if ((requestor instanceof FriendSpaceRequestMessage.FriendSpaceRequestReplyEvent)
                || (requestor instanceof FriendInviteRequestMessage.FriendInviteRequestReplyEvent)) {
            // NOP
        }
    }

    /**
     * Each part of the submit that is filled in sends its own request and raises the panel's
     * response count by one. For example, a config change plus a password change sends two
     * requests and adds 2, and each reply shows its errors on the panel.
     */
    public void handleEvent(SettingsPanel.Event.SettingsSubmitEvent event) {
        if (event.getConfig() != null) {
            services.updateConfig(event.getConfig(), event);
            mainWindow.getPreferencesPanel().incrementResponses();
        }
        if (event.getUser() != null || LangUtils.hasValue(event.getLicenseKey())) {
            services.updateAccountInformation(event.getUser(), event.getLicenseKey(), event.isLicenseConfirmed());
            mainWindow.getPreferencesPanel().incrementResponses();
        }
        if (LangUtils.hasValue(event.getCurrentPasswordHash())) {
            services.changePassword(event.getCurrentPasswordHash(), event.getNewPassword());
            mainWindow.getPreferencesPanel().incrementResponses();
        }
        if (event.hasDataPassword()) {
            services.updateDataPassword(event.getDataPassword(), event.isPrivateDataPassword(), event);
            mainWindow.getPreferencesPanel().incrementResponses();
        }
        if (event.getComputer() != null) {
            services.saveDestination(event.getComputer().getGuid(), event.getComputer(), null, event);
            mainWindow.getPreferencesPanel().incrementResponses();
        }
    }

    /**
     * The config is stored on any successful update, but errors are shown only when the request
     * came from the settings panel.
     */
    public void handleEvent(UpdateConfigResponseMessage msg) {
        if (msg.isSuccess()) {
            appModel.getConfigModel().setConfig(msg.getConfigXml());
        }
        Object requester = msg.getContext();
        if (requester instanceof SettingsPanel.Event.SettingsSubmitEvent) {
            mainWindow.getPreferencesPanel().showErrors(msg.getErrors(), null);
        }
    }

    public void handleEvent(FriendPanel.Event.FriendSubmitEvent e) {
        services.saveFriend(e.getUserId(), e.getUser(), e.getUserProps(), e.isConfirmChangeLocation(), e);
    }

    public void handleEvent(final BackupSourcePanel.Event.SaveBackupSourceEvent event) {
        services.saveDestination(event.getGuid(), event.getSourceComputer(), event.getConfig(), event);
    }

    /**
     * The context of the request picks the panel that handles the reply: the destinations portlet,
     * the backup source form or the settings panel; any other context is ignored.
     */
    public void handleEvent(SaveDestinationResponseMessage msg) {
        Object requestor = msg.getContext();
        if (requestor instanceof BackupDestination.Event.StartUsingEvent) {
            mainWindow.getBackupPanel().getDestinations().handleEvent(msg);
        } else if (requestor instanceof BackupSourcePanel.Event.SaveBackupSourceEvent) {
            mainWindow.getBackupPanel().showErrorsSaveBackupSource(msg.getErrors());
        } else if (requestor instanceof SettingsPanel.Event.SettingsSubmitEvent) {
            mainWindow.getPreferencesPanel().showErrors(msg.getErrors(), null);
        }
    }

    public void handleEvent(LoginPanel.Event.LoginFormSubmitEvent event) {
        services.login(event.getFirstName(), event.getLastName(), event.getUsername(), event.getPassword(), event
                .getRegistrationKey(), event.isNewUser(), event.getServerAddress());
    }

    public void handleEvent(LoginPanel.Event.PasswordSaltRequestEvent event) {
        // The event's source travels as context, so PasswordSaltResponseMessage can hand the salt
        // or errors back to that login panel.
        services.getPasswordSalt(event.getUsername(), event.getServerAddress(), event.getSource());
    }

    public void handleEvent(GetFreeSpaceResponseMessage msg) {
        // NOP
    }

    public void handleEvent(MainWindow.Event.AppShowEvent event) {
    }

    public void handleEvent(MainWindow.Event.AppCloseEvent event) {
    }

    /**
     * Runs the command text through DesktopCommand and forwards the result to the service only
     * when it is non-empty.
     */
    public void handleEvent(MainWindow.Event.AppCommandEvent event) {
        final String commands = DesktopCommand.runAll(event.getCommand());
        if (LangUtils.hasValue(commands)) {
            services.sendCommand(commands);
        }
    }

    /**
     * Activating the window sends force.idle and deactivating it sends auto.idle, so the service
     * is told each time focus changes.
     */
    public void handleEvent(MainWindow.Event.AppActivatedEvent event) {
        services.sendCommand("force.idle");
    }

    public void handleEvent(MainWindow.Event.AppDeactivatedEvent event) {
        services.sendCommand("auto.idle");
    }

    public void handleEvent(FriendPanel.Event.RemoveFriendEvent event) {
        services.removeFriend(event.getUserId());
    }

    /**
     * Sends one restore stats request per distinct target id, using the source of the first job
     * seen for that target. For example, jobs (s1,t5), (s2,t5) and (s1,t7) give requests for
     * (s1,t5) and (s1,t7).
     */
    public void handleEvent(final RestoreJobsResponseMessage msg) {
        appModel.getRestoreJobQueueModel().setJobs(msg.getJobs(), appModel.getComputers());
        final Set<Long> sentTargets = new HashSet<Long>();
        for (RestoreJob job : msg.getJobs()) {
            if (!sentTargets.contains(job.getTargetId())) {
                sentTargets.add(job.getTargetId());
                services.getRestoreStats(job.getSourceId(), job.getTargetId());
            }
        }
    }

    /**
     * Only a reply whose context is a LoginPanel is handled; success passes the username, salt and
     * LDAP flag to the panel, failure shows its errors.
     */
    public void handleEvent(PasswordSaltResponseMessage event) {
        final Object source = event.getContext();
        if (source instanceof LoginPanel) {
            final LoginPanel panel = (LoginPanel) source;
            if (event.isSuccess()) {
                panel.setPasswordSalt(event.getUsername(), event.getPasswordSalt(), event.isLdap());
            } else {
                panel.showErrors(event.getErrors());
            }
        }
    }

    public void handleEvent(DataPasswordResponseMessage msg) {
        mainWindow.getPreferencesPanel().showErrors(msg.getErrors(), null);
    }

    public void handleEvent(MissingDataPasswordMessage.UseDataPasswordEvent event) {
        // The form that raised the event goes along as context so its errors can be shown on that
        // same form.
        services.sendUseDataPassword(event.getPassword(), event.getSource());
    }

    /**
     * Errors go back to the data-password form that sent the request; replies with any other
     * context are ignored.
     */
    public void handleEvent(UseDataPasswordResponseMessage msg) {
        final Object source = msg.getContext();
        if (source instanceof MissingDataPasswordMessage) {
            final MissingDataPasswordMessage form = (MissingDataPasswordMessage) source;
            form.showErrors(msg.getErrors());
        }
    }
}
