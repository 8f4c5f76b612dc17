/*
 * Builds the backup task panel: a scrolled column, sorted by priority, that holds fixed notices
 * (version error, archive-only, free trial), the backup portlets and one message item per current
 * alert. The panel observes the alert, license, social and config models, and each update runs
 * refreshModel. refreshModel sets visibility from the license and alert state, then matches
 * messageItems against the alert list, creating new items and disposing stale ones. Events from
 * message items and the source editor are mostly passed upward through sendEvent. The scrolled
 * view and an optional BackupSourcePanel share the form: showBackupSourcePanel swaps the editor in
 * and hideBackupSourcePanel swaps the scrolled view back.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.common.alert.MissingDataPassword;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.events.TaskEvent;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.messageitems.CpcVersionErrorMessage;
import com.ixlatra.desktop.messageitems.FreeTrialMessage;
import com.ixlatra.desktop.messageitems.FriendInviteRequestMessage;
import com.ixlatra.desktop.messageitems.FriendSpaceRequestMessage;
import com.ixlatra.desktop.messageitems.MessageItemFactory;
import com.ixlatra.desktop.messageitems.MissingDataPasswordMessage;
import com.ixlatra.desktop.messageitems.TargetModeMessage;
import com.ixlatra.desktop.model.AlertModel;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.Model;
import com.ixlatra.desktop.task.TaskPanel;
import com.ixlatra.desktop.task.friends.FriendPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.renrilin.event.IEvent;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.VerticalSortData;
import com.renrilin.swt.layout.VerticalSortLayout;
import com.renrilin.swt.util.SWTUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;

/**
 * Backup task panel: shows the alert message items and the backup portlets,
 * and forwards their events.
 */
public class BackupPanel extends TaskPanel implements MessageItem.Event.Listener, BackupSourcePanel.Event.Listener {

    public static interface Event {

        /**
         * Returned by getEventClass as this panel's show event; it is built with a null source.
         */
        public class ShowPanelEvent extends TaskEvent {
            private static final long serialVersionUID = 877643947781202386L;

            public ShowPanelEvent() {
                super(null);
            }
        }
    }

    /**
     * Sort keys wrapped in VerticalSortData for the fixed children of messageComposite; alert
     * message items use the priority from their AlertModel instead.
     */
    public enum MessagePriority {
        WELCOME,
        CPC_VERSION_ERROR,
        TARGET_MODE,
        ALERT_WARNINGS,
        ALERT_GENERAL,
        FREE_TRIAL,
        RESTORE_STATUS,
        DESTINATIONS,
        BACKUP_PATH,
        RECEIVING
    }

    private final AppModel appModel;
    private final LicenseModel licenseModel;
    private final CPGridFormBuilder form;

    /**
     * Holds the live alert message items under the id each item reports. refreshModel looks them
     * up by alert GUID, so an alert whose GUID has no entry gets a new item. The map is
     * synchronized, but refreshModel also locks it for the whole pass so the lookup, insert and
     * removal loop run as one unit.
     */
    private final Map<String, MessageItem> messageItems = Collections.synchronizedMap(new HashMap<String, MessageItem>());

    private final ScrolledComposite scrolledComposite;
    private final AppComposite messageComposite;
    private final TargetModeMessage targetModeNotice;
    private final BackupFilesPortlet selectedFilesPortlet;
    private final BackupDestinationPortlet destinations;
    private final BackupSourcesPortlet sources;
    /**
     * Null while no source editor is shown; it is created lazily by showBackupSourcePanel and
     * reset to null by hideBackupSourcePanel.
     */
    private BackupSourcePanel backupSourcePanel;

    private final FreeTrialMessage freeTrialMessage;
    private final CpcVersionErrorMessage cpcVersionErrorMessage;

    /**
     * Set once the user closes the free trial message and never cleared here, so refreshModel
     * keeps that message hidden for the rest of the panel's life.
     */
    private boolean hideFreeTrial = false;

    private static int MESSAGE_SPACING = 9;

    @Override
    public Class getEventClass() {
        return Event.ShowPanelEvent.class;
    }

    /**
     * Registers as an observer of the alert, license, social and config models, then builds every
     * child inside messageComposite. Most children start hidden, and refreshModel decides their
     * visibility on the first model update.
     */
    public BackupPanel(Composite parent) {
        super(parent, "button_task_backup", false);

        appModel = AppModel.getInstance();
        appModel.getAlertsListModel().addObserver(this);
        licenseModel = appModel.getLicenseModel();
        licenseModel.addObserver(this);
        appModel.getSocial().addObserver(this);
        ConfigModel.getInstance().addObserver(this);
        form = new CPGridFormBuilder(this);
        form.layout().margin(15, 1, 15, 15);

        scrolledComposite = new ScrolledComposite(this, SWT.V_SCROLL);
        scrolledComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
        scrolledComposite.setLayout(new GridLayout());
        scrolledComposite.setExpandHorizontal(true);
        scrolledComposite.setExpandVertical(true);

        messageComposite = new AppComposite(scrolledComposite, this.getId(), SWT.NONE);
        scrolledComposite.setContent(messageComposite);

        messageComposite.setLayout(new VerticalSortLayout(MESSAGE_SPACING, true, 3));
        messageComposite.setBackground(CPColor.BACKGROUND);
        // Keeps the scroll minimum equal to the content's preferred height, so the vertical bar
        // appears once the content is taller than the viewport.
        messageComposite.addListener(SWT.Resize, new Listener() {
            @Override
            public void handleEvent(org.eclipse.swt.widgets.Event event) {
                scrolledComposite.setMinHeight(messageComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
            }
        });

        cpcVersionErrorMessage = new CpcVersionErrorMessage(messageComposite, appModel.getSocial().getCpc(), appModel.getAlertsListModel());
        cpcVersionErrorMessage.create();
        cpcVersionErrorMessage.setBackground(CPColor.BACKGROUND);
        cpcVersionErrorMessage.setLayoutData(new VerticalSortData(MessagePriority.CPC_VERSION_ERROR));
        // Syncs the version error message with the current cpc state right away instead of waiting
        // for a model update.
        cpcVersionErrorMessage.handleModelUpdate(appModel.getSocial().getCpc());

        // Create a notice that tells the user you're in archive only mode.
        targetModeNotice = new TargetModeMessage(messageComposite);
        targetModeNotice.create();
        targetModeNotice.setBackground(CPColor.BACKGROUND);
        targetModeNotice.setLayoutData(new VerticalSortData(MessagePriority.TARGET_MODE));
        SWTUtil.setVisible(targetModeNotice, false);
        targetModeNotice.addListener(listener);

        //Create a free trial notice to appear at the top of backup when a trial has been activated.
        freeTrialMessage = new FreeTrialMessage(messageComposite, appModel.getLicenseModel());
        freeTrialMessage.create();
        freeTrialMessage.setBackground(CPColor.BACKGROUND);
        freeTrialMessage.setLayoutData(new VerticalSortData(MessagePriority.FREE_TRIAL));
        freeTrialMessage.addListener(listener);
        SWTUtil.setVisible(freeTrialMessage, false);

        destinations = new BackupDestinationPortlet(messageComposite, this, appModel, appModel.isProClient());
        destinations.setLayoutData(new VerticalSortData(MessagePriority.DESTINATIONS));
        destinations.setBackground(CPColor.BACKGROUND);
        SWTUtil.setVisible(destinations, false);

        selectedFilesPortlet = new BackupFilesPortlet(messageComposite, this, appModel.getConfigModel(),
                appModel.getScanStats());
        selectedFilesPortlet.setLayoutData(new VerticalSortData(MessagePriority.BACKUP_PATH));
        SWTUtil.setVisible(selectedFilesPortlet, false);
        // Forwards this portlet's events through the panel's listener, passing an empty class
        // array as the filter argument.
        selectedFilesPortlet.addListener(getListener(), new Class[0]);

        sources = new BackupSourcesPortlet(messageComposite, this, appModel);
        sources.setLayoutData(new VerticalSortData(MessagePriority.RECEIVING));
        sources.addListener(getListener(), new Class[0]);
        SWTUtil.setVisible(sources, false);
    }

    public BackupDestinationPortlet getDestinations() {
        return destinations;
    }

    public BackupSourcesPortlet getSources() {
        return sources;
    }

    public void modelUpdate(Model model) {
        refreshModel();
        messageComposite.layout();
    }

    /**
     * Does nothing, not even a layout, until the social model has a cpc computer.
     */
    private void refreshModel() {
        final ComputerModel cpc = appModel.getSocial().getComputers().getCpc();
        if (cpc == null) {
            return;
        }

        boolean targetOnly = licenseModel.isTargetOnly();
        boolean missingDataPassword = appModel.getAlertsListModel().isAlert(MissingDataPassword.GUID);

        SWTUtil.setVisible(targetModeNotice, targetOnly);

        // The trial message needs all of these: a matching reference id, a license that is not
        // expired, at least one target computer, the user not having closed it, and no missing
        // data password. For example, an active trial with zero target computers keeps it hidden.
        boolean freeTrialMode = "B42_TRIAL".equals(licenseModel.getReferenceId());
        boolean freeTrialActive = freeTrialMode && !licenseModel.isExpired();
        final boolean usingBackup = appModel.getSocial().getComputers().getTargetComputerCount() > 0;
        SWTUtil.setVisible(freeTrialMessage, freeTrialActive && usingBackup && !hideFreeTrial && !missingDataPassword);

        // A missing data password hides both backup portlets regardless of mode.
        SWTUtil.setVisible(destinations, !targetOnly && !missingDataPassword);
        SWTUtil.setVisible(selectedFilesPortlet, !targetOnly && !missingDataPassword);

        // Sources show when listening is enabled and the client is either archive-only or not Pro.
        // For example, a Pro client that is not archive-only, with listening on, shows them only
        // if the loop below finds a source computer other than itself.
        boolean showSources = ConfigModel.getInstance().getConfig().servicePeer.listenForBackup.getValue();
        // Either you're in archive only mode (targetOnly) or you're not a Pro User
        showSources &= (targetOnly || !appModel.isProClient());

        // Or there are sources
        if (!showSources) {
            // even if not supposed to listen, show panel if it contains components
            boolean sourceExists = false;
            final List<ComputerModel> computers = appModel.getSocial().getComputers().getComputerModelsClone();
            for (Iterator<ComputerModel> it = computers.iterator(); it.hasNext();) {
                final ComputerModel cm = it.next();
                if (cm.isSource() && !cm.isSelf()) {
                    sourceExists = true;
                    break;
                }
            }
            showSources |= sourceExists;
        }
        SWTUtil.setVisible(sources, showSources);

        synchronized (messageItems) {
            final List alerts = appModel.getAlertsListModel().getMessagesClone();

            Set<String> idSet = new HashSet<String>();

            for (Iterator iter = alerts.iterator(); iter.hasNext();) {
                final AlertModel alertModel = (AlertModel) iter.next();

                // With no missing data password every alert passes. When the password is missing,
                // archive-only mode drops the MissingDataPassword alert itself, while normal mode
                // keeps only that alert and drops all the others.
                if (!(missingDataPassword && targetOnly && alertModel.getAlert() instanceof MissingDataPassword)
                        && !(missingDataPassword && !targetOnly && !(alertModel.getAlert() instanceof MissingDataPassword))) {

                    MessageItem messageItem = messageItems.get(alertModel.getAlert().getGuid());

                    if (messageItem == null) {

                        IAlert alert = alertModel.getAlert();
                        // The factory can return null; such an alert gets no item and adds no id
                        // to idSet.
                        messageItem = MessageItemFactory.createMessageItem(messageComposite, appModel, alert);

                        if (messageItem != null) {
                            messageItem.setBackground(CPColor.BACKGROUND);
                            messageItem.addListener(listener);
                            messageItems.put(messageItem.getMessageId(), messageItem);
                        }

                    }

                    if (messageItem != null) {
                        // A disposed item keeps its map entry and its id still enters idSet, so it
                        // is neither re-created nor removed while its alert remains.
                        if (!messageItem.isDisposed()) {
                            messageItem.setLayoutData(new VerticalSortData(alertModel.getPriority()));
                        }

                        idSet.add(messageItem.getMessageId());
                    }

                }
            }

            // Removes through the iterator so the map can shrink during the pass. It disposes the
            // items whose alerts disappeared or were filtered out above.
            Iterator<String> messageIdIter = messageItems.keySet().iterator();
            while (messageIdIter.hasNext()) {
                String id = messageIdIter.next();

                if (!idSet.contains(id)) {
                    MessageItem mi = messageItems.get(id);
                    messageIdIter.remove();
                    mi.dispose();
                }
            }

        }

        // Lays out the shell and this panel recursively so the visibility changes above reach the
        // sorted column and the scroll height.
        getShell().layout(true, true);
        layout(true, true);
    }

    /**
     * Hides and unhooks the closed item but keeps it in messageItems. refreshModel never changes
     * an alert item's visibility, so the item stays hidden while its alert persists.
     */
    public void handleEvent(MessageItem.Event.MessageItemCloseEvent event) {
        final MessageItem messageItem = (MessageItem) event.getSource();

        if (messageItem == freeTrialMessage) {
            hideFreeTrial = true; //set local reference to user closing the message to compare in refreshModel.
        }

        SWTUtil.setVisible(messageItem, false);

        messageItem.removeListener(listener);
        this.sendEvent(event);
        // The column just lost a visible child, so the scroll minimum is recomputed before the
        // layout.
        scrolledComposite.setMinHeight(messageComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
        layout();
    }

    public void handleEvent(FriendSpaceRequestMessage.FriendSpaceRequestReplyEvent event) {
        sendEvent(event);
    }

    public void handleEvent(FriendInviteRequestMessage.FriendInviteRequestReplyEvent event) {
        sendEvent(event);
    }

    /**
     * destinations is null until the constructor assigns it, so layout calls that arrive earlier,
     * such as from the superclass constructor, skip the inner layout of widgets that do not exist
     * yet.
     */
    @Override
    public void layout(boolean changed, boolean all) {
        super.layout(changed, all);
        if (destinations != null) {
            messageComposite.layout(changed, all);
            scrolledComposite.layout(changed, all);
            int height = messageComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
            scrolledComposite.setMinHeight(height);
        }
    }

    /**
     * Discards any open source editor without asking it to close, so the panel always reappears on
     * its scrolled view.
     */
    @Override
    public void onShow(IEvent event) {
        hideBackupSourcePanel(true);
        super.onShow(event);
    }

    /**
     * Returns false when an open source editor refuses close(), so that editor can veto hiding the
     * panel.
     */
    @Override
    public boolean hide() {
        final boolean hide = hideBackupSourcePanel(false);
        return hide;
    }

    public BackupFilesPortlet getSelectedFilesPortlet() {
        return selectedFilesPortlet;
    }

    public void handleEvent(MessageItem.Event.MessageItemShowPanelEvent event) {
        // The name is compared without case against "BackupPanel".
        if (BackupPanel.class.getSimpleName().equalsIgnoreCase(event.getPanelName())) {
            // prevent loops
            return;
        }
        sendEvent(event);
    }

    public void handleEvent(MissingDataPasswordMessage.UseDataPasswordEvent event) {
        sendEvent(event);
    }

    /**
     * No-op when no source editor is open, because the errors belong to that editor.
     */
    public void showErrorsSaveBackupSource(Collection<CPErrors.Error> errors) {
        if (backupSourcePanel != null) {
            backupSourcePanel.showErrors(errors);
        }
    }

    /**
     * Builds the editor only if none exists; a later call with a different guid reuses the current
     * editor and ignores the new guid. The editor then takes the form's space and the scrolled
     * view is excluded from it.
     */
    public void showBackupSourcePanel(long guid) {
        if (backupSourcePanel == null) {
            final ComputerModel source = appModel.getSocial().getComputers().getComputer(guid);
            backupSourcePanel = new BackupSourcePanel(this, source, appModel);
            backupSourcePanel.addListener(getListener());
        }
        form.layout(backupSourcePanel).include(true).fill(true, true);
        form.layout(scrolledComposite).include(false);
        layout(true, true);
    }

    /**
     * With ignore true the editor is disposed without consulting close(); with ignore false,
     * close() returning false leaves everything unchanged and returns false. It returns true when
     * no editor is open, and otherwise puts the scrolled view back in the form.
     */
    private boolean hideBackupSourcePanel(boolean ignore) {
        if (backupSourcePanel == null) {
            return true;
        }
        if (!ignore) {
            if (!backupSourcePanel.close()) {
                return false;
            }
        }
        backupSourcePanel.dispose();
        backupSourcePanel = null;
        form.layout(scrolledComposite).include(true);
        layout(true, true);
        return true;
    }

    public void handleEvent(BackupSourcePanel.Event.SaveBackupSourceEvent event) {
        sendEvent(event);
    }

    public void handleEvent(BackupSourcePanel.Event.CloseBackupSourceEvent event) {
        // The editor already chose to close, so it is discarded without running the close() check
        // again.
        hideBackupSourcePanel(true);
    }

    public void handleEvent(FriendPanel.Event.ShowPanelEvent event) {
        sendEvent(event);
    }

}
