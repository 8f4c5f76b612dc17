/*
 * Builds the desktop restore screen, where the user picks a computer whose backup to restore, the
 * destination that holds that backup, and the files and options for the job, then submits it as a
 * RestoreJob event. The panel registers itself as an observer on the application models, and the
 * handleModelUpdate overloads route every change through refreshModel, which chooses a ViewMode
 * and rebuilds the source list. Choosing a source rebuilds the destination list. Choosing a
 * destination calls reload, which asks for the file tree through a ReloadTreeEvent. Reload and
 * availability state are shared across these steps and are reset by setDefaults and onShow, so the
 * order of these calls matters.
 */
package com.ixlatra.desktop.task.restore;

import static com.renrilin.utils.LangUtils.hasValue;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.alert.MissingDataPassword;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.events.LoadTreeChildrenEvent;
import com.ixlatra.desktop.events.RestorePanelEvent;
import com.ixlatra.desktop.events.TaskEvent;
import com.ixlatra.desktop.events.TreeModifiedEvent;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPGridLayoutDataBuilder;
import com.ixlatra.desktop.messageitems.MessagePortlet;
import com.ixlatra.desktop.messageitems.MissingDataPasswordMessage;
import com.ixlatra.desktop.model.AlertsListModel;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.BackupStatsCollection;
import com.ixlatra.desktop.model.BackupStatsModel;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.RestoreFileTreeModel;
import com.ixlatra.desktop.model.RestoreFileTreeNode;
import com.ixlatra.desktop.model.RestoreJobModel;
import com.ixlatra.desktop.model.RestoreJobQueueModel;
import com.ixlatra.desktop.model.ScanStatsModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.task.TaskPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPUtil;
import com.ixlatra.desktop.utils.FileTreeSorter;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.VerifyGuestDataPasswordResponseMessage;
import com.renrilin.auth.ExpireLicense;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.io.path.FileId;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.HorizontalRule;
import com.renrilin.swt.component.ImageButton;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.layout.GridLayoutDataBuilder;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.Time;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The panel is also the listener for its own submit form and for its restore options selector, so
 * those widgets call back into the handleEvent overloads below.
 */
public class RestorePanel extends TaskPanel implements FormEvent.Listener, RestoreOptionsSelector.Event.Listener {

    private static final Logger log = Logger.getLogger(RestorePanel.class.getName());

    /**
     * Event types raised by or for this panel: ShowPanelEvent carries the guid of a computer to
     * show, and GuestDataPasswordEvent carries a data password entered while viewing another
     * user's backups.
     */
    public static interface Event {
        public static class ShowPanelEvent extends TaskEvent {
            private static final long serialVersionUID = -7332584537405231441L;
            private final long guid;

            /**
             * The no-argument form has no source and uses -1 as its guid.
             */
            public ShowPanelEvent() {
                super(null);
                guid = -1L;
            }

            public ShowPanelEvent(Object source, long guid) {
                super(source);
                this.guid = guid;
            }

            public long getGuid() {
                return guid;
            }
        }

        /**
         * Sent from handleEvent(UseDataPasswordEvent) with the id of the user whose data is being
         * restored, so the password can be checked before dataPassword is set from the response.
         */
        public static class GuestDataPasswordEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = -5541287114085791812L;

            private final int userId;
            private final String password;

            public GuestDataPasswordEvent(Object source, int userId, String password) {
                super(source);
                this.userId = userId;
                this.password = password;
            }

            public int getUserId() {
                return userId;
            }

            public String getPassword() {
                return password;
            }
        }

        public interface Listener {
            void handleEvent(GuestDataPasswordEvent event);
        }
    }

    /**
     * Names ShowPanelEvent as the event class tied to this task panel.
     */
    @Override
    public Class getEventClass() {
        return Event.ShowPanelEvent.class;
    }

    //////////////////////////////////////////////////////////////
    //
    //  Attributes
    //
    //////////////////////////////////////////////////////////////
    private final AppModel appModel;
    /**
     * The user whose computers and backups are listed; it differs from the logged-in user during a
     * guest restore, which changes how isDataPasswordMissing decides.
     */
    private final UserModel user;
    private final RestoreJobQueueModel restoreQueue;
    private final LicenseModel licenseModel;
    private final SocialNetworkModel socialNetworkModel;
    private final BackupStatsCollection allBackupStats;
    private final ScanStatsModel scanStats;
    private final AlertsListModel alertsModel;

    /**
     * targetId is the backup destination chosen in the "restore from" combo, and sourceId is the
     * computer whose data is restored; 0 means none chosen yet.
     */
    private long targetId;
    private long sourceId;

    /**
     * Ordered by the checks in getUnavailableReason; each constant also names resource keys built
     * by getUnavailableReasonKey.
     */
    public enum UnavailableReason {
        AVAILABLE, OFFLINE, EXPIRED, VALIDATING, BUSY, UNKNOWN;
    }

    /**
     * Chosen by getViewMode in the order DISPOSED, NO_DESTINATIONS, MISSING_DATA_PASSWORD, then
     * RESTORE; refreshModel shows one portlet per mode.
     */
    public enum ViewMode {
        DISPOSED, NO_DESTINATIONS, MISSING_DATA_PASSWORD, RESTORE;
    }

    /**
     * Last reason stored by setUnavailableReason; comparing against it lets a change be detected
     * once instead of on every model update.
     */
    private UnavailableReason selectedUnavailableReason = UnavailableReason.AVAILABLE;
    private boolean includeDeleted = false;
    /**
     * Source, destination, version time and includeDeleted values of the last reload that went
     * through; reload returns early while they are unchanged.
     */
    private long lastReloadTargetId;
    private long lastReloadSourceId;
    private long lastReloadTime;
    /**
     * Set only by a successful guest password verification; onShow clears it, so the password has
     * to be entered again each time the panel is shown.
     */
    private String dataPassword;
    /**
     * True while the tree selection counts any directory, file or byte; together with availability
     * it enables the submit button.
     */
    private boolean selected = false;

    // FORM
    private final CPGridFormBuilder form;

    // RESTORE FROM
    private CPGridFormBuilder configureForm;
    private Label restorableComputersLabel;
    private Combo restorableComputersCombo;
    private HorizontalRule restorableComputersSeparator;
    /**
     * Source computers in the order shown in restorableComputersCombo, so a combo index is also an
     * index into this list.
     */
    private final List<ComputerModel> restorableComputers = new ArrayList<ComputerModel>();

    private Label fromComputerLabel;
    private Combo fromComputerCombo;
    private Label fromComputer;
    private HorizontalRule fromComputerSeparator;
    /**
     * Maps combo positions to destinations; a separator item can take a position with no entry, so
     * positions are not always contiguous.
     */
    private final Map<Integer, ComputerModel> fromComputers = new LinkedHashMap<Integer, ComputerModel>();
    /**
     * Reverse map from each listed destination's backup stats to its combo position, used when a
     * stats model reports a change.
     */
    private final Map<BackupStatsModel, Integer> fromComputersBackupStats = new HashMap<BackupStatsModel, Integer>();

    private AppComposite configureComposite;
    // RESTORING
    private final RestoringPortlet restoringPortlet;
    private GridFormBuilder fileCountComposite;
    private ImageButton searchButton;
    private Text searchInput;
    private RestoreFileTreeViewer tree;
    private Label fileCountLabel;
    private RestoreFileTreeContentProvider treeContentProvider;
    private final RestoreFileTreeModel treeModel;
    /**
     * Set from TreeModifiedEvent and cleared by setDefaults.
     */
    private boolean treeModified; // change from default - on load

    // NOT CONNECTED
    private final MessagePortlet notConnectedPortlet;
    private Button includeDeletedButton;
    private RestoreOptionsSelector options;
    private MissingDataPasswordMessage missingDataPasswordAlert;

    private final SubmitForm submitForm;

    /**
     * Column count of the configuration grid; label rows take one column and their combos span the
     * other two.
     */
    private static final int NUM_COLS = 3;

    //////////////////////////////////////////////////////////////
    //
    //  Ctor
    //
    //////////////////////////////////////////////////////////////

    public RestorePanel(Composite parent) {
        // Restores for the logged-in user.
        this(parent, AppModel.getInstance().getUser());
    }

    public RestorePanel(Composite parent, UserModel user) {
        // Each model the panel observes feeds one handleModelUpdate overload; the overall stats
        // collection is not observed here, but each listed destination's stats model is registered
        // once the destination list is built.
        super(parent, "button_task_restore", false);

        appModel = AppModel.getInstance();
        this.user = user;

        socialNetworkModel = appModel.getSocial();
        socialNetworkModel.addObserver(this);

        restoreQueue = appModel.getRestoreJobQueueModel();
        restoreQueue.addObserver(this);

        licenseModel = appModel.getLicenseModel();
        licenseModel.addObserver(this);

        allBackupStats = appModel.getBackupStats();

        scanStats = appModel.getScanStats();
        scanStats.addObserver(this);

        alertsModel = appModel.getAlertsListModel();
        alertsModel.addObserver(this);

        form = new CPGridFormBuilder(this);
        form.layout().margin(15, 8, 15, 15);

        treeModel = new RestoreFileTreeModel();
        treeModel.addObserver(this);

        setBackground(CPColor.BACKGROUND);
        setBackgroundMode(SWT.INHERIT_DEFAULT);

        // NOT CONNECTED PANEL
        notConnectedPortlet = new MessagePortlet(this, getString("notAvailable.title"), getString("notAvailable.message"));
        // Starts visible; refreshModel shows it only in NO_DESTINATIONS mode.
        notConnectedPortlet.create();
        notConnectedPortlet.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        SWTUtil.setVisible(notConnectedPortlet, true);

        // Rows are created in grid order, so the source row, destination row, search row and tree
        // appear top to bottom in that order.
        final Font font = CPFont.DEFAULT;

        // CONFIGURATION PANEL
        configureComposite = createChildComposite(NUM_COLS);
        configureForm = new CPGridFormBuilder(configureComposite);
        configureForm.layout().margin(0, 0);
        form.layout(configureComposite).fill(true, true);
        createSelectRestoreComputerRow(font);
        createSelectRestoreFromRow(font);
        createFindFilesRow(font);
        createTree(font);

        options = new RestoreOptionsSelector(configureComposite);
        form.layout(options).span(NUM_COLS).fill(true, false);
        options.addListener(getListener());
        // refreshModel calls setLatestVersionOnly again with the license checked, each time it
        // reaches RESTORE mode.
        options.setLatestVersionOnly(licenseModel.isAuthorized("admin.backup.versioning"));

        // SUBMIT FORM
        submitForm = configureForm.createSubmitRow("restoreButton", SubmitForm.CancelMode.NONE);
        // Submitting the form calls handleEvent(FormEvent.SubmitEvent) on this panel.
        submitForm.addListeners(this);

        // RESTORING PANEL
        restoringPortlet = new RestoringPortlet(this, this.user, restoreQueue, allBackupStats);
        new CPGridLayoutDataBuilder(restoringPortlet).fill(true, false);
        // Hidden until handleModelUpdate(RestoreJobQueueModel) finds a job for this user while in
        // RESTORE mode.
        SWTUtil.setVisible(restoringPortlet, false);

        // Passing zeros leaves both ids at 0, resets the tree and reload state, then runs
        // refreshModel and reload to build the first view.
        setDefaults(0, 0);
    }

    @Override
    public void onShow(IEvent event) {
        // The password is dropped before the view is rebuilt, so getViewMode can fall into
        // MISSING_DATA_PASSWORD again.
        dataPassword = null;
        handleModelUpdate(alertsModel);
        refreshModel();
        super.onShow(event);
    }

    //////////////////////////////////////////////////////////////
    //
    // Properties
    //
    //////////////////////////////////////////////////////////////
    public long getTargetId() {
        return targetId;
    }

    public long getSourceId() {
        return sourceId;
    }

    public boolean isIncludeDeleted() {
        return includeDeleted;
    }

    public boolean isDataPasswordMissing() {
        // A guest restore is one where the panel's user differs from the signed-in user. A guest
        // only needs a non-empty entered password. For one's own data, the password counts as
        // missing when the missing-password alert is raised, or when the system uses a data
        // password and none has been entered.
        boolean guestRestore = user.getUserId() != socialNetworkModel.getMyUser().getUserId();
        if (guestRestore) {
            return !hasValue(dataPassword);
        } else {
            final boolean alert = alertsModel.isAlert(MissingDataPassword.GUID);
            final boolean privateKeyMissing = !hasValue(dataPassword) && appModel.getSystem().isDataPassword();
            return alert || privateKeyMissing;
        }
    }

    public String getDataPassword() {
        return dataPassword;
    }

    //////////////////////////////////////////////////////////////
    //
    // User Interface Implementation
    //
    //////////////////////////////////////////////////////////////
    private void createSelectRestoreComputerRow(Font labelFont) {

        // LABEL
        restorableComputersLabel = CPUtil.createLabel(configureComposite, null, labelFont);
        restorableComputersLabel.setText(getString("computerToRestore"));

        // COMBO BOX
        restorableComputersCombo = new Combo(configureComposite, SWT.READ_ONLY);
        // The label takes the first column and this combo spans the other two.
        GridLayoutDataBuilder.create(restorableComputersCombo).span(NUM_COLS - 1, 1);
        restorableComputersCombo.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent event) {
                // Indices match restorableComputers; selecting the computer that is already the
                // source does nothing, so the destination list is not rebuilt without a change.
                final int selectedIndex = restorableComputersCombo.getSelectionIndex();
                if (selectedIndex >= 0) {
                    ComputerModel selectedValue = restorableComputers.get(selectedIndex);
                    if (selectedValue != null && sourceId != selectedValue.getGuid()) {
                        handleRestorableComputerSelected(selectedValue);
                    }
                }
            }
        });

    }

    /**
     * Stops observing every listed destination and its stats before the destination list is
     * rebuilt. Computers that are also in restorableComputers keep their registration, because the
     * source list observes the same model objects.
     */
    private void cleanupRestoreFrom() {
        for (ComputerModel cm : fromComputers.values()) {
            if (!isRestorableComputer(cm) && cm != null) {
                cm.removeObserver(this);
            }
        }
        for (BackupStatsModel model : fromComputersBackupStats.keySet()) {
            if (model != null) {
                model.removeObserver(this);
            }
        }

        fromComputers.clear();
        fromComputersBackupStats.clear();

        fromComputerCombo.removeAll();
    }

    protected void handleRestorableComputerSelected(ComputerModel selectedValue) {
        // Changing the source invalidates the destination list, which is rebuilt here from the
        // restore locations known for that source.
        sourceId = selectedValue.getGuid();

        if (log.isLoggable(Level.FINER)) {
            log.log(Level.FINER, "From {0,number,####} to {1,number,####}", new Object[] { sourceId, targetId });
        }

        // The previous destination is read before cleanup so it can be selected again if the new
        // source also backs up to it.
        final long selectedTarget = getTargetId();
        List<ComputerModel> restoreFrom = new ArrayList<ComputerModel>();
        cleanupRestoreFrom();
        final Collection<Long> restoreLocations = socialNetworkModel.getComputers().getRestoreLocations(getSourceId());
        for (Long targetGuid : restoreLocations) {
            ComputerModel cm = socialNetworkModel.getComputers().getComputer(targetGuid);
            if (cm != null) {
                restoreFrom.add(cm);
                // Each listed destination is observed so a change in its connection or state
                // renames its combo item through handleModelUpdate(ComputerModel).
                cm.addObserver(this);
            }
        }
        Collections.sort(restoreFrom, new RestoreComputerComparator());

        boolean seperatorAdded = false;
        boolean available = true;
        int selectedIndex = -1;

        for (int i = 0; i < restoreFrom.size(); i++) {
            final ComputerModel c = restoreFrom.get(i);

            // Availability is checked only until the first unavailable destination. If it is not
            // the first item, a separator item is inserted before it and every later index shifts
            // by one. Example: A and B available, then C and D not: items are A(0), B(1),
            // separator(2), C(3), D(4), and fromComputers holds 0, 1, 3 and 4. If the first
            // destination is unavailable, no separator is added.
            if (!seperatorAdded && available) {
                available = getUnavailableReason(c) == UnavailableReason.AVAILABLE;
                if (!available && i > 0) {
                    fromComputerCombo.add(getString("separator"));
                    seperatorAdded = true;
                }
            }

            final String name = buildBackupDestinationName(c);
            final BackupStatsModel backupStats = allBackupStats.getTargetBackupStats(c.getGuid());

            fromComputerCombo.add(name);
            // The single-destination label ends up holding the last name added; it is only shown
            // when the combo has exactly one item.
            fromComputer.setText(name);

            final int index = seperatorAdded ? i + 1 : i;
            fromComputers.put(index, c);
            backupStats.addObserver(this);
            fromComputersBackupStats.put(backupStats, index);

            if (selectedTarget == c.getGuid()) {
                selectedIndex = index;
            }
        }

        final int count = fromComputerCombo.getItemCount();
        // With one item the plain label replaces the combo; with none, the whole destination row
        // is hidden.
        SWTUtil.setVisible(fromComputerLabel, count > 0);
        SWTUtil.setVisible(fromComputer, count == 1);
        SWTUtil.setVisible(fromComputerCombo, count > 1);
        SWTUtil.setVisible(fromComputerSeparator, count > 0);

        if (count > 0) {
            // Falls back to the first item when the previous destination is not in the new list.
            selectedIndex = Math.max(selectedIndex, 0);
            // Clearing targetId makes handleRestoreFromSelected see a change even when the same
            // destination is chosen again, so reload runs for the new source.
            targetId = 0;

            if (log.isLoggable(Level.FINER)) {
                log.log(Level.FINER, "From {0,number,####} to {1,number,####}", new Object[] { sourceId, targetId });
            }

            fromComputerCombo.select(selectedIndex);
            handleRestoreFromSelected(selectedIndex);
        }

        layout(true, true);
    }

    private boolean isRestorableComputer(ComputerModel computer) {
        for (ComputerModel cm : restorableComputers) {
            // Matches by compareTo rather than equals, so a computer counts as restorable if any
            // listed computer compares equal to it.
            if (cm.compareTo(computer) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the combo text for a destination. Detailed stats are added only when restoring this
     * computer's own data: a completion percent when no scan is running and the backup has a last
     * timestamp, the unavailable reason, and the time since the last backup. The result looks like
     * "name  percent  (reason, elapsed)". For other sources only the unavailable reason is
     * appended.
     */
    private String buildBackupDestinationName(ComputerModel cm) {
        final long myGuid = socialNetworkModel.getMyComputer().getGuid();
        final UnavailableReason unavailableReason = getUnavailableReason(cm);

        String name = cm.getDisplayName();
        if (cm.isSelf()) {
            name += getString("thisComputer");
        }
        if (getSourceId() == myGuid) {
            final BackupStatsModel backupStats = allBackupStats.getTargetBackupStats(cm.getGuid());

            final StringBuilder stats = new StringBuilder();
            String ratioString = null;
            // The percent needs a finished scan and a completed backup, since it compares scan
            // results with backup stats.
            if (!scanStats.isScanning() && !backupStats.isEmpty() && backupStats.getLastBackupTimestamp() > 0) {
                double ratio = scanStats.getCompletedRatio(backupStats);
                ratioString = CPFormatter.getPercent(ratio);
            }

            if (unavailableReason != UnavailableReason.AVAILABLE) {
                if (stats.length() > 0) {
                    stats.append(", ");
                }
                final String reason = getUnavailableReasonName(unavailableReason);
                stats.append(reason);
            }
            if (!backupStats.isEmpty() && backupStats.getLastBackupTimestamp() > 0) {
                if (stats.length() > 0) {
                    stats.append(", ");
                }
                final String ago = CPText.getElapsedTimeString(Time.getNowInMillis() - backupStats.getLastBackupTimestamp());
                stats.append(getString("ago", ago));
            }

            if (hasValue(ratioString)) {
                name = MessageFormat.format("{0}  {1}  ({2})", name, ratioString, stats.toString());
            } else if (stats.length() > 0) {
                name = MessageFormat.format("{0}  ({1})", name, stats.toString());
            } else {
                name = MessageFormat.format("{0}", name);
            }
        } else if (unavailableReason != UnavailableReason.AVAILABLE) {
            final String reason = getUnavailableReasonName(unavailableReason);
            name += MessageFormat.format("  ({0})", reason);
        }

        return name;
    }

    /**
     * Same row shape as the source row: a label column, then either a plain label or a combo
     * spanning two columns.
     */
    private void createSelectRestoreFromRow(Font labelFont) {
        // LABEL
        fromComputerLabel = CPUtil.createLabel(configureComposite, null, labelFont);
        fromComputerLabel.setText(getString("restoreFromComputer"));

        // LABEL
        fromComputer = CPUtil.createLabel(configureComposite, null, labelFont);
        GridLayoutDataBuilder.create(fromComputer).span(NUM_COLS - 1, 1);
        SWTUtil.setVisible(fromComputer, true);

        // COMBO BOX
        fromComputerCombo = new Combo(configureComposite, SWT.READ_ONLY);
        GridLayoutDataBuilder.create(fromComputerCombo).span(NUM_COLS - 1, 1);
        fromComputerCombo.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent event) {
                // Also runs on programmatic selection; the separator position maps to no computer
                // and is ignored in handleRestoreFromSelected.
                final int selectedIndex = fromComputerCombo.getSelectionIndex();
                handleRestoreFromSelected(selectedIndex);
            }
        });
        SWTUtil.setVisible(fromComputerCombo, false);
    }

    private void handleRestoreFromSelected(int selectedIndex) {
        if (selectedIndex >= 0) {
            ComputerModel selectedValue = fromComputers.get(selectedIndex);
            // Reload only when the destination actually changes; handleRestorableComputerSelected
            // zeroes targetId first to force this.
            if (selectedValue != null && targetId != selectedValue.getGuid()) {
                targetId = selectedValue.getGuid();

                if (log.isLoggable(Level.FINER)) {
                    log.log(Level.FINER, "From {0,number,####} to {1,number,####}", new Object[] { sourceId, targetId });
                }

                reload();
            }
        }
    }

    /**
     * Requests the file tree for the current source, destination, version time and includeDeleted
     * setting. It returns early when the panel is disposed, when a data password is missing, while
     * a submit is loading, and when none of those values changed since the last reload that went
     * through.
     */
    protected void reload() {
        if (isDisposed()) {
            return;
        }
        if (isDataPasswordMissing()) {
            return;
        }
        // The skip needs both previous ids to be positive, so after setDefaults zeroes them the
        // next call always reloads.
        if (lastReloadSourceId > 0
            && lastReloadTargetId > 0
            && lastReloadSourceId > 0
            && lastReloadSourceId == getSourceId()
            && lastReloadTargetId == getTargetId()
            && lastReloadTime == options.getVersionTimestamp()
            && includeDeleted == includeDeletedButton.getSelection()) {
            return;
        }
        if (submitForm.isLoading()) {
            return;
        }

        // Refreshes the stored availability first, since the branch below depends on it.
        setUnavailableReason();

        lastReloadSourceId = getSourceId();
        lastReloadTargetId = getTargetId();
        lastReloadTime = options.getVersionTimestamp();
        // The tree filter uses the selected version time, or the current time when none is set.
        setDateTreeFilter(lastReloadTime);
        includeDeleted = includeDeletedButton.getSelection();
        getTree().collapseAll();
        // Zero counts disable submit until the user selects files in the new tree.
        setFileCountLabel(0, 0, 0);
        // Only an available destination is asked for files; otherwise the tree is only redrawn,
        // with the reason already passed to the tree model by setUnavailableReason.
        if (selectedUnavailableReason == UnavailableReason.AVAILABLE) {
            sendEvent(new RestorePanelEvent.ReloadTreeEvent(this, options.getVersionTimestamp()));
        } else {
            tree.refresh();
        }
    }

    private UnavailableReason getUnavailableReasonForSelectedTarget() {
        final ComputerModel cm = socialNetworkModel.getComputers().getComputer(getTargetId());
        return getUnavailableReason(cm);
    }

    /**
     * Checks in order and stops at the first hit: unknown computer, disconnected, hosted
     * destination without the hosted license, missing backup stats, validating, then a not-ready
     * code. BUSY maps to BUSY, any other code to UNKNOWN, and no code means AVAILABLE.
     */
    private UnavailableReason getUnavailableReason(ComputerModel computer) {
        UnavailableReason result = null;
        if (computer == null) {
            result = UnavailableReason.UNKNOWN;
        } else if (!computer.isConnected()) {
            result = UnavailableReason.OFFLINE;
        } else if (computer.isCpc() && !licenseModel.isAuthorized("admin.backup.hosted")) {
            result = UnavailableReason.EXPIRED;
        } else {
            BackupStatsModel backupStats = allBackupStats.getTargetBackupStats(computer.getGuid());
            if (backupStats == null) {
                result = UnavailableReason.UNKNOWN;
            } else if (backupStats.isValidating()) {
                result = UnavailableReason.VALIDATING;
            } else {
                BackupNotReadyCode notReadyCode = backupStats.getBackupNotReadyCode();
                if (notReadyCode != null) {
                    if (notReadyCode == BackupNotReadyCode.BUSY) {
                        result = UnavailableReason.BUSY;
                    } else {
                        result = UnavailableReason.UNKNOWN;
                    }
                } else {
                    result = UnavailableReason.AVAILABLE;
                }
            }
        }
        return result;
    }

    /**
     * Get the resource entry for the label associated with the given Unavailable reason element i.e.
     * the resource for this is
     * RestorePanel.UnavailableReason.OFFLINE.name
     *
     * @return Name associated with the reason
     */
    public static String getUnavailableReasonName(UnavailableReason reason) {
        final String name = getUnavailableReasonKey(reason) + ".name";
        return CPText.getString(name);
    }

    /**
     * Get the resource entry for the warning that should be shown when
     * the given reason is preventing a restore from starting.
     * i.e.  the resource for this is
     * RestorePanel.UnavailableReason.OFFLINE.warning
     *
     * @return Warning about the reason
     */
    public static String getUnavailableReasonWarning(UnavailableReason reason) {
        final String name = getUnavailableReasonKey(reason) + ".warning";
        return CPText.getString(name);
    }

    private static String getUnavailableReasonKey(UnavailableReason reason) {
        // For an enum constant without its own body getClass gives the enum type, so OFFLINE
        // yields "RestorePanel.UnavailableReason.OFFLINE".
        return RestorePanel.class.getSimpleName() + "." + reason.getClass().getSimpleName() + "." + reason.toString();
    }

    private void createFindFilesRow(Font labelFont) {
        // COMPOSITE
        AppComposite row = configureComposite.createChildComposite(2);
        // The search row spans the full grid width, with the label in one column and the input
        // with its button in the other.
        GridLayoutDataBuilder.create(row).span(NUM_COLS, 1).fill(true, false);

        // LABEL
        Label searchLabel = new Label(row, SWT.WRAP);
        searchLabel.setText(getString("selectFiles"));
        searchLabel.setFont(labelFont);

        // COMPOSITE (cont.)
        AppComposite searchComposite = row.createChildComposite(2);
        CPGridFormBuilder searchForm = new CPGridFormBuilder(searchComposite);
        searchForm.layout().compact();
        GridLayoutDataBuilder.create(searchForm).fill(true, false);

        // TEXT INPUT
        searchInput = searchForm.createTextInput();
        // Search text is capped at 128 characters.
        new TextFilter(searchInput).setMaxChars(128);
        GridLayoutDataBuilder.create(searchInput).fill(true, false); // make it take all available space
        searchInput.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                // The search button is enabled only while the input has text; refreshModel also
                // disables it while a search is running.
                searchButton.setEnabled(hasValue(searchInput.getText()));
                searchButton.redraw();
            }
        });

        // SEARCH BUTTON
        searchButton = searchForm.createImageButton("button_search");
        searchButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                final RestorePanel self = RestorePanel.this;
                final String search = searchInput.getText().trim();
                // Both the button and the Enter key send the trimmed text with the current version
                // time; whitespace-only input sends nothing.
                if (search.length() > 0) {
                    sendEvent(new RestorePanelEvent.FileSearchEvent(self, search, self.getVersionTimestamp()));
                }
            }
        });
        searchInput.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                final RestorePanel self = RestorePanel.this;
                final String search = self.searchInput.getText().trim();
                if (e.character == '\r' && search.length() > 0) {
                    self.sendEvent(new RestorePanelEvent.FileSearchEvent(self, search, self.getVersionTimestamp()));
                }
            }
        });

    }

    private void createTree(Font labelFont) {

        // COMPOSITE
        CPGridFormBuilder treeForm = new CPGridFormBuilder(configureComposite.createChildComposite());
        treeForm.layout().compact();
        // The tree block takes the full width and the spare height of the configuration form.
        configureForm.layout(treeForm).span(NUM_COLS).fill(true, true);

        // VIEWER
        tree = new RestoreFileTreeViewer(treeForm.getComposite());
        tree.getTree().setFont(labelFont);
        tree.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
        tree.getTree().setHeaderVisible(true);

        treeContentProvider = new RestoreFileTreeContentProvider();
        tree.setContentProvider(treeContentProvider);
        tree.setLabelProvider(new RestoreFileTreeLabelProvider());
        tree.setSorter(new FileTreeSorter(FileTreeSorter.COLUMN_FILE_NAME, FileTreeSorter.DIRECTION_ASCEND));
        // The tree reads from treeModel and also observes it, so model changes reach both the
        // viewer and this panel.
        tree.setInput(treeModel);
        treeModel.addObserver(tree);

        // Expanding a node raises LoadTreeChildrenEvent, which this panel turns into a
        // LoadFileVersionsEvent.
        tree.addListener(listener, LoadTreeChildrenEvent.class);
        tree.addListener(listener, TreeModifiedEvent.class);

        includeDeletedButton = treeForm.createCheckbox();
        includeDeletedButton.setText(getString("includeDeleted"));
        includeDeletedButton.setSelection(includeDeleted);
        includeDeletedButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Toggling deleted files changes one of the values reload compares, so the tree is
                // requested again.
                reload();
            }
        });

        // FILE COUNT LABEL
        fileCountComposite = treeForm.createForm(1);
        fileCountComposite.layout().compact();
        treeForm.layout(fileCountComposite).fill(true, false);
        fileCountLabel = fileCountComposite.createLabel();
        fileCountLabel.setAlignment(SWT.CENTER);
        fileCountComposite.layout(fileCountLabel).fill(true, false);
    }

    public RestoringPortlet getRestoringPortlet() {
        return restoringPortlet;
    }

    /**
     * A timestamp of 0 or less leaves the calendar at the current time, so the filter becomes
     * "now".
     */
    public void setDateTreeFilter(long dateFilter) {
        final Calendar cal = Calendar.getInstance();
        if (dateFilter > 0) {
            cal.setTimeInMillis(dateFilter);
        }
        tree.setTimestampFilter(cal.getTimeInMillis());
    }

    public long getVersionTimestamp() {
        return options.getVersionTimestamp();
    }

    public RestoreFileTreeViewer getTree() {
        return tree;
    }

    /**
     * Runs on the display thread via asyncExec. Disposal is checked again inside because the panel
     * can be disposed between scheduling and running. Disabling also collapses the tree, and
     * enabling gives it focus.
     */
    public void asyncSetRestoreFileTreeEnabled(final boolean enabled) {
        if (!isDisposed()) {
            getDisplay().asyncExec(new Runnable() {
                public void run() {
                    if (!isDisposed()) {
                        tree.getTree().setEnabled(enabled);
                        if (!enabled) {
                            tree.collapseAll();
                        } else {
                            tree.getTree().setFocus();
                        }
                    }
                }
            });
        }
    }

    /**
     * Expands the node with this id only if the tree model already holds it; otherwise nothing
     * happens.
     */
    public void asyncExpandToNode(final FileId fileId) {
        if (!isDisposed()) {
            getDisplay().asyncExec(new Runnable() {
                public void run() {
                    if (!isDisposed()) {
                        final RestoreFileTreeNode node = treeModel.getNode(fileId);
                        if (node != null) {
                            tree.setExpandedState(node, true);
                        }
                    }
                }
            });
        }
    }

    /**
     * Expands and scrolls to the node the tree model marks as the search result, if there is one.
     */
    public void asyncExpandToSearch() {
        if (!isDisposed()) {
            getDisplay().asyncExec(new Runnable() {
                public void run() {
                    if (isDisposed()) {
                        return;
                    }

                    final RestoreFileTreeNode node = treeModel.getSearchResult();
                    if (node != null) {
                        tree.setExpandedState(node, true);
                        tree.reveal(node);
                    }
                }
            });
        }
    }

    public void handleEvent(LoadTreeChildrenEvent event) {
        // The element is expected to be a RestoreFileTreeNode from this panel's tree.
        final RestoreFileTreeNode node = (RestoreFileTreeNode) event.getElement();

        sendEvent(new RestorePanelEvent.LoadFileVersionsEvent(this, node.getFileVersion(), getVersionTimestamp()));
    }

    public void handleEvent(TreeModifiedEvent event) {
        treeModified = event.isChanged();
    }

    public boolean isTreeModified() {
        return treeModified;
    }

    //////////////////////////////////////////////////////////////
    //
    // Update UI after Model Change
    //
    //////////////////////////////////////////////////////////////
    public void handleModelUpdate(SocialNetworkModel model) {
        refreshModel();
    }

    public void handleModelUpdate(RestoreJobQueueModel model) {
        // Drops jobs whose source belongs to another user before deciding, so the restoring
        // portlet shows only when this user has queued jobs and the panel is in RESTORE mode.
        final ViewMode view = getViewMode();
        final List<RestoreJobModel> restoreList = restoreQueue.list();
        for (Iterator<RestoreJobModel> iter = restoreList.iterator(); iter.hasNext();) {
            final RestoreJobModel job = iter.next();
            if (job.getSource().getUserId() != user.getUserId()) {
                iter.remove();
            }
        }
        SWTUtil.setVisible(restoringPortlet, view.equals(ViewMode.RESTORE) && !restoreList.isEmpty());
        layout(true, true);
    }

    public void handleModelUpdate(LicenseModel model) {
        refreshModel();
    }

    public void handleModelUpdate(RestoreFileTreeModel model) {
        refreshModel();
    }

    public void handleModelUpdate(BackupStatsModel model) {
        // The index is the combo position recorded for this stats model when the destination list
        // was built.
        final int index = fromComputersBackupStats.get(model);
        final ComputerModel cm = socialNetworkModel.getComputers().getComputer(model.getGuid());
        String name = buildBackupDestinationName(cm);

        fromComputerCombo.setItem(index, name);
        fromComputer.setText(name);

        // Reloads only when the selected destination's availability changed.
        if (setUnavailableReason()) {
            reload();
        }

        layout(true, true);
    }

    public void handleModelUpdate(ComputerModel model) {
        // Finds the combo position holding this exact model object, renames that item and stops at
        // the first match.
        for (int index : fromComputers.keySet()) {
            final ComputerModel currentComputer = fromComputers.get(index);
            if (currentComputer != model) {
                continue;
            }

            final String name = buildBackupDestinationName(currentComputer);
            fromComputerCombo.setItem(index, name);
            fromComputer.setText(name);

            if (setUnavailableReason()) {
                reload();
            }
            break;
        }
        layout(true, true);
    }

    public void handleModelUpdate(ScanStatsModel model) {
        refreshModel();
    }

    /**
     * Observing the list of restorable computers. The last known list of restorable computers needs
     * to be cleaned up so we don't get update notifications from them any more.
     */
    private void cleanupRestorable() {
        // Stops observing the previous source list before refreshModel fills it again, so old
        // computers no longer send updates.
        for (ComputerModel cc : restorableComputers) {
            cc.removeObserver(this);
        }
        restorableComputers.clear();
    }

    private ViewMode getViewMode() {
        if (isDisposed()) {
            return ViewMode.DISPOSED;
        }

        // A user with no restorable computers gets NO_DESTINATIONS before the password check is
        // made.
        final boolean empty = socialNetworkModel.getComputers().getRestorableComputers(user.getUserId()).isEmpty();
        if (empty) {
            return ViewMode.NO_DESTINATIONS;
        }

        final boolean missingDataPassword = isDataPasswordMissing();
        if (missingDataPassword) {
            return ViewMode.MISSING_DATA_PASSWORD;
        }

        return ViewMode.RESTORE;
    }

    public void handleModelUpdate(AlertsListModel model) {
        refreshModel();
    }

    /**
     * Rebuilds the panel from the models. The password alert is created once when needed and
     * disposed when leaving that mode. Outside RESTORE mode only layout is redone. In RESTORE mode
     * the source list is rebuilt and the current source, this computer or else the first one is
     * selected, which also rebuilds the destination list.
     */
    private void refreshModel() {
        final ViewMode view = getViewMode();
        if (view.equals(ViewMode.DISPOSED)) {
            return;
        }

        searchButton.setEnabled(!treeModel.isSearching());
        SWTUtil.setVisible(notConnectedPortlet, view.equals(ViewMode.NO_DESTINATIONS));
        SWTUtil.setVisible(configureComposite, view.equals(ViewMode.RESTORE));

        if (view.equals(ViewMode.MISSING_DATA_PASSWORD)) {
            // Created only once, then kept until the mode changes.
            if (missingDataPasswordAlert == null) {
                final MissingDataPassword alert = new MissingDataPassword();
                missingDataPasswordAlert = new MissingDataPasswordMessage(this, alert);
                missingDataPasswordAlert.create();
                form.layout(missingDataPasswordAlert).fill(true, false);
                if (missingDataPasswordAlert != null) {
                    missingDataPasswordAlert.setBackground(CPColor.BACKGROUND);
                    missingDataPasswordAlert.addListener(listener);
                }
            }
        } else {
            if (missingDataPasswordAlert != null) {
                missingDataPasswordAlert.dispose();
                missingDataPasswordAlert = null;
            }
        }

        if (!view.equals(ViewMode.RESTORE)) {
            layout(true, true);
            return;
        }

        options.setLatestVersionOnly(!licenseModel.isAuthorized("admin.backup.versioning"));

        final ComputerListModel computers = socialNetworkModel.getComputers();
        cleanupRestorable();
        final Collection<Long> restorable = computers.getRestorableComputers(user.getUserId());
        for (Long guid : restorable) {
            final long sourceGuid = guid;
            final ComputerModel cm = computers.getComputer(sourceGuid);
            if (cm != null) {
                restorableComputers.add(cm);
                cm.addObserver(this);
            }
        }

        Collections.sort(restorableComputers);

        boolean includesMyComputer = false;

        restorableComputersCombo.removeAll();
        for (int i = 0; i < restorableComputers.size(); i++) {
            final ComputerModel c = restorableComputers.get(i);
            String name = c.getDisplayName();
            if (c.isSelf()) {
                name += getString("thisComputer");
                includesMyComputer = true;
                restorableComputersCombo.add(name);
            } else {
                restorableComputersCombo.add(name);
            }
        }

        // With no source chosen yet, the signed-in user's computer is preferred.
        final long selectedSource = getSourceId() > 0 ? getSourceId() : socialNetworkModel.getMyComputer().getGuid();
        if (selectedSource > 0) {
            boolean selected = false;
            for (int i = 0; i < restorableComputers.size(); i++) {
                final ComputerModel cm = restorableComputers.get(i);
                if (cm.getGuid() == selectedSource) {
                    selected = true;
                    restorableComputersCombo.select(i);
                    // If the source did not change, reload skips through its last-reload
                    // comparison.
                    handleRestorableComputerSelected(cm); //this will trigger a reload
                    break;
                }
            }
            if (!selected && !restorableComputers.isEmpty()) {
                final ComputerModel cm = restorableComputers.get(0);
                restorableComputersCombo.select(0);
                handleRestorableComputerSelected(cm); //this will trigger a reload
            }
        }

        final int count = restorableComputersCombo.getItemCount();
        // The source row is hidden when the only source is this computer. Example: one item that
        // is this computer gives hidden; one item from another computer, or two items, gives
        // shown.
        boolean show = count > 1 || (count == 1 && !includesMyComputer);
        SWTUtil.setVisible(restorableComputersLabel, show);
        SWTUtil.setVisible(restorableComputersCombo, show);
        SWTUtil.setVisible(restorableComputersSeparator, show);

        if (setUnavailableReason()) {
            reload();
        }

        layout(true, true);
    }

    /**
     * Returns true when the selected destination's availability changed, after pushing it to the
     * tree model and resetting the form. A non-available reason also shows its warning. While a
     * submit is loading nothing changes and false is returned.
     */
    private boolean setUnavailableReason() {
        if (submitForm.isLoading()) {
            return false; // Don't allow the selected unavailable reason to be reset when loading
        }

        final UnavailableReason reason = getUnavailableReasonForSelectedTarget();
        if (reason != selectedUnavailableReason) {
            selectedUnavailableReason = reason;
            treeModel.setUnavailable(reason);
            submitForm.reset();
            if (reason != UnavailableReason.AVAILABLE) {
                final String reasonText = getUnavailableReasonWarning(reason);
                submitForm.showWarning(UnavailableReason.class.getSimpleName() + ".warning", reasonText);
            }
            return true;
        }

        return false;
    }

    public void setFileCountLabelCalculating() {
        final String msg = getString("calculating.size");
        fileCountLabel.setVisible(true);
        fileCountLabel.setText(msg);

        fileCountComposite.getComposite().layout(true, true);
    }

    /**
     * Example: (0, 0, 0) sets selected to false, hides the label and disables submit; (2, 5, 1024)
     * shows the file count, the directory count and the formatted size, and enables submit only if
     * the destination is available.
     */
    public void setFileCountLabel(int directories, int files, long size) {
        final boolean available = getUnavailableReasonForSelectedTarget() == UnavailableReason.AVAILABLE;

        selected = directories > 0 || files > 0 || size > 0;
        submitForm.setEnabled(available && selected);
        fileCountLabel.setVisible(selected);
        if (selected) {
            final String fileText = CPText.getPlural("file", files);
            final String dirText = CPText.getPlural("directory", directories);
            final String label = MessageFormat.format("{0}, {1}, {2}", fileText, dirText, CPFormatter.getFileSizeString(size));
            fileCountLabel.setText(label);
        }

        fileCountComposite.getComposite().layout(true, true);
    }

    public RestoreFileTreeModel getRestoreFileTreeModel() {
        return treeModel;
    }

    /**
     * Detaches from the source and destination models, so refreshModel has to rebuild the lists
     * when the panel is shown again.
     */
    @Override
    public boolean hide() {
        cleanupRestorable();
        cleanupRestoreFrom();
        return true;
    }

    /**
     * Resets search, tree and selection state. Ids replace the current ones only when positive, so
     * 0 keeps the current ids. The last-reload values are zeroed so the reload at the end is not
     * skipped.
     */
    public void setDefaults(long defaultTargetGuid, long defaultSourceGuid) {
        searchInput.setText("");
        treeModified = false;
        tree.getTree().setEnabled(false);

        setFileCountLabel(0, 0, 0);
        if (defaultTargetGuid > 0) {
            targetId = defaultTargetGuid;
        }
        if (defaultSourceGuid > 0) {
            sourceId = defaultSourceGuid;
        }
        selected = false;
        lastReloadTargetId = 0;
        lastReloadSourceId = 0;
        lastReloadTime = 0;
        includeDeleted = false;
        includeDeletedButton.setSelection(false);
        handleModelUpdate(restoreQueue);

        submitForm.reset();

        refreshModel();
        reload();
    }

    /**
     * After errors the submit button is enabled again only if the destination is available and
     * files are still selected.
     */
    public void showErrors(Collection<CPErrors.Error> errors) {
        submitForm.showErrors(errors);
        final boolean available = getUnavailableReasonForSelectedTarget() == UnavailableReason.AVAILABLE;
        submitForm.setEnabled(available && selected);
    }

    //////////////////////////////////////////////////////////////
    //
    // Listeners
    //
    //////////////////////////////////////////////////////////////
    /**
     * User submits the file selection to be restored.
     */
    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        // Loading blocks both reload and setUnavailableReason until the form is reset.
        submitForm.setLoading();

        final RestoreJob job = new RestoreJob(user.getUserId(), sourceId, targetId);
        job.setIncludeDeleted(isIncludeDeleted());
        job.setRestorePath(options.getRestorePath());
        job.setOverwrite(options.isOverwrite());
        job.setDataPassword(dataPassword);
        // Marked local when the destination is the signed-in user's own computer.
        job.setLocalRestore(targetId == appModel.getSocial().getMyComputer().getGuid());
        sendEvent(new RestorePanelEvent.RestoreEvent(this, job));
    }

    /**
     * Registers the listener for GuestDataPasswordEvent only.
     */
    public void addListener(IListener l) {
        addListener(l, Event.GuestDataPasswordEvent.class);
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
    }

    /**
     * User cancels the file selection for the restore.
     */
    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
    }

    @Override
    public void handleEvent(RestoreOptionsSelector.Event.VersionTimestampChangedEvent event) {
        reload();
    }

    /**
     * Forwards the password typed into the missing-password alert, tagged with this panel's user
     * id.
     */
    public void handleEvent(MissingDataPasswordMessage.UseDataPasswordEvent event) {
        sendEvent(new Event.GuestDataPasswordEvent(this, user.getUserId(), event.getPassword()));
    }

    public void handleEvent(VerifyGuestDataPasswordResponseMessage event) {
        // Responses for other users are ignored. On success the stored password ends
        // MISSING_DATA_PASSWORD mode through refreshModel; on failure the alert shows the errors.
        if (event.getUserId() == user.getUserId()) {
            if (event.isSuccess()) {
                dataPassword = event.getDataPassword();
                handleModelUpdate(restoreQueue);
                refreshModel();
            } else {
                missingDataPasswordAlert.showErrors(event.getErrors());
            }
        }
    }

    //////////////////////////////////////////////////////////////
    // TESTING
    //////////////////////////////////////////////////////////////

    public static void main(String[] args) {
        // Standalone harness: creates an app window, a license with source and realtime
        // permissions that lasts 100 seconds, and a sample computer list, then shows the panel.
        final AppComposite app = AppComposite.createApp();
        CPFont.loadFonts(app.getDisplay(), new Properties());
        final AppModel appModel = new AppModel(new Properties());
        mainBuildComputerListModelForMain(appModel);
        final LicenseModel licenseModel = appModel.getLicenseModel();
        final HashSet<String> permissions = new HashSet<String>();
        permissions.add("admin.backup.source.hosted");
        permissions.add("admin.backup.source.peer");
        permissions.add("admin.backup.realtime");
        final ExpireLicense license = new ExpireLicense(permissions, Long.valueOf(System.currentTimeMillis() + 100000L));
        licenseModel.setLicense(license, true, null);
        final RestorePanel panel = new RestorePanel(app);
        panel.setLayoutData(new GridData(GridData.FILL_BOTH));
        panel.refreshModel();
        app.run();
    }

    /**
     * Registers four of the six sample computers and gives two of them usages naming other
     * computers as the backup source, giving sample restore locations.
     */
    private static void mainBuildComputerListModelForMain(AppModel appModel) {
        final ComputerListModel clm = appModel.getSocial().getComputers();
        final long NOW = Time.getNowInMillis();
        final Computer myDesktop = new Computer(1);
        myDesktop.setName("Desktop");
        myDesktop.setConnectedTimeInMillis(NOW);

        final Computer myLaptop = new Computer(2);
        myLaptop.setName("Laptop");
        myLaptop.setConnectedTimeInMillis(NOW);

        final Computer myServer = new Computer(3);
        myServer.setName("Server");
        myServer.setConnectedTimeInMillis(NOW);

        final Computer joe = new Computer(4);
        joe.setName("Joe");
        joe.setConnectedTimeInMillis(NOW);

        final Computer anne = new Computer(5);
        anne.setName("Anne");
        anne.setConnectedTimeInMillis(NOW);

        final Computer cpc = new Computer(6);
        cpc.setName("LorbeTec Central");
        cpc.setConnectedTimeInMillis(NOW);

        clm.setComputers(myLaptop, joe, anne, cpc);

        ComputerModel cm = clm.getComputer(joe.getGuid());
        cm.addUsage(new TargetComputerUsage(myLaptop.getGuid(), joe.getGuid()));
        cm.addUsage(new TargetComputerUsage(myDesktop.getGuid(), joe.getGuid()));

        cm = clm.getComputer(anne.getGuid());
        cm.addUsage(new TargetComputerUsage(myLaptop.getGuid(), anne.getGuid()));
        cm.addUsage(new TargetComputerUsage(myServer.getGuid(), anne.getGuid()));
    }

}
