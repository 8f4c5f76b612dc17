/*
 * Builds an SWT panel that shows one backup source computer and edits it. The panel shows its
 * name, guid, owning user, addresses, connection status, last backup, space used and backup
 * location. For the user's own computers it also offers a choice between automatic space and a
 * size in gigabytes. The constructor builds the form and observes the source, user, backup-stats
 * and config models; a dispose listener detaches those observers. Form changes recompute the
 * modified state, and save() turns the changed parts into a SaveBackupSourceEvent. Cancel, or
 * saving with no changes, sends CloseBackupSourceEvent instead; listeners receive these through
 * addListener.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.actions.ShowGuestRestore;
import com.ixlatra.desktop.components.BackupSourceLocation;
import com.ixlatra.desktop.components.ConnectionStatus;
import com.ixlatra.desktop.components.SpaceUsed;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPMigFormBuilder;
import com.ixlatra.desktop.layout.CPMigLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.BackupStatsModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.task.friends.FriendPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.CPText;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.event.IListener;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.MigFormBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.ButtonGroup;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

public class BackupSourcePanel extends AppComposite implements FormEvent.Listener, IModelObserver {

    private static final Logger log = Logger.getLogger(BackupSourcePanel.class.getName());

    /**
     * Values of the two space-offered radio buttons; getOfferedBytes maps AUTOMATIC to the -1 "no
     * fixed size" value.
     */
    private static enum SpaceOfferedButton {
        AUTOMATIC, OTHER;
    }

    private final CPMigFormBuilder parentForm;
    private final MigFormBuilder form;
    private final ComputerModel source;
    private final UserModel user;
    private final SocialNetworkModel social;
    private final BackupStatsModel backupStats;
    private final ConfigModel config;
    /**
     * Chooses the title colour, whether the user link gets a click handler, and whether the user's
     * name is wrapped in link tags.
     */
    private final boolean proClient;

    private final Text name;
    /**
     * True when the source is not an available target; the name then uses a read-only input, but
     * isModifiedName still compares it.
     */
    private final boolean nameReadOnly;

    /**
     * Maps each space-offered radio button to its enum value, so the selection is read as a
     * SpaceOfferedButton rather than as a widget.
     */
    private final ButtonGroup<Button, SpaceOfferedButton> spaceOfferedButtonGroup = new ButtonGroup<Button, SpaceOfferedButton>();
    /**
     * Null unless the source is the user's own computer; getOfferedBytes and revert test it before
     * use.
     */
    private final Text spaceOfferedText;

    private final BackupSourceLocation location;
    private final Button restore;
    private final Label headerTitleLabel;
    private final Text guid;
    private final Link userLink;
    private final Text externalAddress;
    private final Text internalAddress;
    private final ConnectionStatus connectionStatus;
    private final Label backupStatus;
    private final SpaceUsed spaceUsed;
    private final Label allowedSpaceAutomaticLabel;
    private final Label allowedSpaceSizeLabel;

    private final Button automaticButton;
    private final Button otherButton;
    private final Label locationLabel;
    private final SubmitForm submitForm;
    /**
     * Set when close() shows the save warning and cleared on every form change, so dropping edits
     * takes two close calls with no edit between them.
     */
    private boolean saveWarningShown;

    public BackupSourcePanel(AppComposite parent, ComputerModel lSource, final AppModel appModel) {
        // The composite id is the parent's id plus this class's simple name, for example
        // "<parentId>.BackupSourcePanel".
        super(parent, parent.getId() + "." + BackupSourcePanel.class.getSimpleName(), SWT.NONE);
        // Anonymous listeners below need the panel itself, since this inside them is the listener.
        final BackupSourcePanel self = this;
        this.source = lSource;
        this.source.addObserver(this);
        this.social = appModel.getSocial();
        // May be null when the social model has no entry for the source's user id; every later use
        // checks for null.
        this.user = social.getUsers().getUser(this.source.getUserId());
        if (this.user != null) {
            this.user.addObserver(this);
        }
        this.backupStats = appModel.getBackupStats().getSourceBackupStats(this.source.getGuid());
        this.backupStats.addObserver(this);
        this.config = appModel.getConfigModel();
        this.config.addObserver(this);
        this.proClient = appModel.isProClient();

        parentForm = new CPMigFormBuilder(this);

        headerTitleLabel = parentForm.createLabel();
        headerTitleLabel.setFont(CPFont.TASK_TAB);
        headerTitleLabel.setForeground(proClient ? CPColor.LORBETEC_LOGIN_TITLE_BLUE : CPColor.LORBETEC_LOGIN_TITLE_GREEN);

        form = parentForm.createForm();
        form.addListeners(this);

        form.createLabel("nameLabel");
        // The name can only be edited when the source is an available target.
        nameReadOnly = !lSource.isAvailableTarget();
        if (nameReadOnly) {
            name = form.createTextInputReadOnly();
        } else {
            name = form.createTextInput();
        }

        form.createLabel("guidLabel");
        guid = form.createTextInputReadOnly();
        // Concatenating with "" turns the long guid into its decimal text.
        guid.setText("" + source.getGuid());

        // The user row is shown only for another user's computer; for the user's own computer, or
        // an unknown user, userLink stays null.
        if (user != null && !user.isSelf()) {
            form.createLabel("userEmailLabel");
            userLink = form.createLink();
            if (!proClient) {
                userLink.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        // Asks listeners to open the friend panel for the source's user;
                        // addListener registers this event type too.
                        sendEvent(new FriendPanel.Event.ShowPanelEvent(self, self.source.getUserId()));
                    }
                });
            }
        } else {
            userLink = null;
        }

        form.createLabel("ipaddress.internalLabel");
        internalAddress = form.createTextInputReadOnly();

        form.createLabel("ipaddress.externalLabel");
        externalAddress = form.createTextInputReadOnly();

        form.createLabel("connection.status");
        connectionStatus = new ConnectionStatus(form.getComposite(), source);

        form.createLabel("lastBackupLabel");
        backupStatus = form.createLabel();

        form.createLabel("spaceUsedLabel");
        spaceUsed = new SpaceUsed(form.getComposite(), source, false);

        // Only the user's own computers get the space-offered controls.
        if (source.isOwn()) {
            form.createLabel("allowedSpace");
            automaticButton = form.createRadioButton();
            spaceOfferedButtonGroup.add(automaticButton, SpaceOfferedButton.AUTOMATIC);
            allowedSpaceAutomaticLabel = form.createLabel("allowedSpaceAutomatic");

            otherButton = form.createRadioButton();
            spaceOfferedButtonGroup.add(otherButton, SpaceOfferedButton.OTHER);
            // The handler reads spaceOfferedText when a button fires, by which time the field has
            // been assigned further down.
            spaceOfferedButtonGroup.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    // The size field is editable only while OTHER is selected; choosing OTHER also
                    // selects its text and focuses it for immediate typing.
                    spaceOfferedText.setEnabled(spaceOfferedButtonGroup.getSelection() == SpaceOfferedButton.OTHER);
                    if (spaceOfferedButtonGroup.getSelection() == SpaceOfferedButton.OTHER) {
                        spaceOfferedText.selectAll();
                        spaceOfferedText.setFocus();
                    }
                }
            });

            spaceOfferedText = form.createTextInput();
            final TextFilter tf = new TextFilter(spaceOfferedText);
            // Bounds the field to whole numbers from 1 up to Integer.MAX_VALUE gigabytes.
            tf.setMinNum(1).setMaxNum(Integer.MAX_VALUE);

            allowedSpaceSizeLabel = form.createLabel("allowedSpaceSize");
        } else {
            // For computers that are not the user's own, all space controls are null;
            // layoutControls tests automaticButton and revert tests spaceOfferedText.
            automaticButton = null;
            spaceOfferedText = null;
            otherButton = null;
            allowedSpaceSizeLabel = null;
            allowedSpaceAutomaticLabel = null;
        }

        restore = parentForm.createButton("button.guestRestore");
        restore.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Opens the guest-restore action for this source's guid.
                ActionManager.run(new ShowGuestRestore(source.getGuid()));
            }
        });

        locationLabel = parentForm.createLabel("locationLabel");
        location = new BackupSourceLocation(parentForm.getComposite());
        // Passes the source guid and this machine's own guid to the location view.
        location.setBackupComputers(source.getGuid(), social.getMyComputer().getGuid());

        submitForm = parentForm.createSubmitRow("button.save", SubmitForm.CancelMode.CANCEL);
        submitForm.setEnabled(false); // disabled as long as there are no changes
        submitForm.addListeners(this);

        // Detaches the panel from all four models so they stop calling into it once its widgets
        // are gone.
        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                source.removeObserver(self);
                if (user != null) {
                    user.removeObserver(self);
                }
                backupStats.removeObserver(self);
                config.removeObserver(self);
            }
        });

        // revert loads the name, space fields and location, then resets the submit row; the three
        // updates after it fill the user link, the addresses and the backup status.
        revert();
        handleModelUpdate(this.user);
        handleModelUpdate(this.source);
        handleModelUpdate(this.backupStats);
        scheduleRefresh(1000 * 60);
    }

    /**
     * Sends a maintenance command for this source's backup stats. With all false, source 42 and
     * target 7, the command is "backup.maint false 42 7".
     */
    protected void clickCompactButton() {

        if (source == null) {
            return;
        }

        BackupStats stats = backupStats.getStats();

        if (stats != null) {
            final long sourceGuid = stats.getSourceId();
            final long targetGuid = stats.getTargetId();

            log.info("BackupSource: User clicked 'Compact' for sourceGuid=" + sourceGuid + ", targetGuid=" + targetGuid);

            final boolean all = false;

            // backup.maint <compactAll> <sourceGuid> <targetGuid>
            // compactAll - boolean value: true or false
            // sourceGuid - long value
            // targetGuid - long value
            final String cmd = String.format("%s %b %d %d", "backup.maint", all, sourceGuid, targetGuid);

            Services.getInstance().sendCommand(cmd);
        } else {
            // Without stats there are no source and target ids, so nothing is sent.
            log.warning("BackupSource: NULL BackupStats when clicking 'Compact' for guid=" + source.getGuid());
        }
    }

    @Override
    public void setVisible(boolean visible) {
        // Layout constraints are reapplied each time the panel becomes visible, since the layout
        // can change while it is hidden.
        super.setVisible(visible);
        if (visible) {
            layoutControls();
        }
    }

    public void layoutControls() {
        // On the Mac the gap after a radio button is zero; other systems use the text spacing.
        String rightGap = (SystemProperties.isOs(Os.Macintosh)) ? "0" : CPMigLayout.SPACING_TEXT;

        parentForm.layout().set(CPMigLayout.createFreeForm().wrap("1").compact()).fill(true, true);

        parentForm.layout(headerTitleLabel).clear().gap(null, null, null, CPMigLayout.SPACING_DOUBLE_WIDE);

        parentForm.layout(form).clear().size("200:pref", null);
        form.layout().set(CPMigLayout.createForm().compact().spacing(CPMigLayout.SPACING_BUTTONS)).fill(true, false);
        form.layout(name).clear().size("200", null);

        if (userLink != null) {
            form.layout(userLink).clear().indentTextInputReadOnly();
        }

        form.layout(connectionStatus).set("w 390!");

        form.layout(backupStatus).clear().indentTextInputReadOnly();
        form.layout(spaceUsed).set("w 390!");
        if (automaticButton != null) {
            // split(5) keeps the five space controls on one row: automatic button, its label,
            // other button, size field and size label.
            form.layout(automaticButton).clear().split(5).gap(null, rightGap, null, null);

            form.layout(allowedSpaceAutomaticLabel).clear().size("pref!", null).gap("0", "0", null, null);
            form.layout(otherButton).clear().gap(CPMigLayout.SPACING_DOUBLE_WIDE, rightGap, null, null);
            form.layout(spaceOfferedText).clear().size("45!", null).gap("0", rightGap, null, null);
            form.layout(allowedSpaceSizeLabel).clear().size("pref!", null);
        }

        parentForm.layout(locationLabel).clear().span(2).indent(0, 15);
        parentForm.layout(location).set("w 200:pref").span(2).indent(15, 0).growx().growy();

        parentForm.layout(restore).clear().span(2).align("center");

        parentForm.layout(submitForm).clear().growx();
        // Inner composites are laid out before this panel and then its parent, so sizes propagate
        // outward.
        location.layout(true, true);
        layout(true, true);
        getParent().layout(true, true);
    }

    private void refreshBackupStatus() {
        // Defaults to "pending"; an active backup shows "in progress"; otherwise a source with a
        // positive last-backup time shows the elapsed time.
        String backupStatusText = form.getString("status.lastBackup.pending");
        if (this.backupStats.isBackingUp()) {
            backupStatusText = form.getString("status.lastBackup.inprogress");
        } else if (this.source.isSource() && !this.backupStats.isEmpty() && this.backupStats.getLastBackupTimestamp() > 0) {
            // For a backup 90 minutes ago the difference is 5,400,000 ms, which
            // getElapsedTimeString formats before it goes into the "ago" string.
            final long lastBackupTimeDiff = Time.getNowInMillis() - this.backupStats.getLastBackupTimestamp();
            final String duration = CPText.getElapsedTimeString(lastBackupTimeDiff);
            backupStatusText = form.getString("ago", duration);
        }
        SWTUtil.setText(this.backupStatus, backupStatusText);
    }

    /**
     * On the first close with unsaved changes, this shows a warning and refuses. A second call
     * while the save warning is still showing returns true and the edits are dropped.
     */
    public boolean close() {
        // An unmodified panel closes at once; once modified, it closes only if the warning is
        // still showing and was shown by an earlier call.
        if (isModified() && !(submitForm.isWarning() && saveWarningShown)) {
            submitForm.showWarning("save.warning");
            saveWarningShown = true;
            return false;
        }
        return true;
    }

    private boolean isModified() {
        boolean nameChanged = isModifiedName();
        boolean offeredBytesChanged = isModifiedOfferedBytes();

        // The non-short-circuit | is harmless here because both flags are already computed.
        return offeredBytesChanged | nameChanged;
    }

    private boolean isModifiedName() {
        // An exact string comparison, so a change in case or whitespace alone counts as a rename.
        boolean nameChanged = !this.source.getDisplayName().equals(this.name.getText());
        return nameChanged;
    }

    private boolean isModifiedOfferedBytes() {
        // Assumes the config holds an entry for this guid. A null capacity becomes -1, the same
        // value getOfferedBytes returns for automatic, so automatic with no configured capacity
        // counts as unchanged.
        ComputerConfig conf = config.getConfig().socialNetwork.computerConfigs.get(source.getGuid());
        long allocatedCapacity = conf.allocatedCapacity.getValue() != null ? conf.allocatedCapacity.getValue() : -1;
        boolean offeredBytesChanged = allocatedCapacity != getOfferedBytes();

        return offeredBytesChanged;
    }

    /**
     * Reports whether the offered space shrinks, treating -1 as unlimited (Long.MAX_VALUE).
     * Configured 100 GB with 50 entered gives true. Unlimited with 50 entered also gives true.
     * Switching to automatic never does.
     */
    public boolean isBackupDataLost() {
        ComputerConfig conf = config.getConfig().socialNetwork.computerConfigs.get(source.getGuid());
        long configuredCapacity = conf.allocatedCapacity.getValue() != null ? conf.allocatedCapacity.getValue() : -1;
        long allocatedCapacity = (configuredCapacity == -1) ? Long.MAX_VALUE : configuredCapacity;
        long changedCapacity = getOfferedBytes() == -1 ? Long.MAX_VALUE : getOfferedBytes();
        boolean offeredBytesShrink = allocatedCapacity > changedCapacity;
        return offeredBytesShrink;
    }

    private void handleFormChanged() {
        // Save is enabled only while something differs from the models, and any edit restarts the
        // two-step close.
        submitForm.setEnabled(isModified());
        saveWarningShown = false;
        if (isBackupDataLost()) {
            // A shrink shows the data-loss warning; otherwise reset clears whatever warning was
            // showing.
            submitForm.showWarning("warning.dataLost");
        } else {
            submitForm.reset();
        }
    }

    public void save() {
        // Saving with no changes simply closes the panel.
        if (!isModified()) {
            sendEvent(new Event.CloseBackupSourceEvent(this));
            return;
        }

        // validate new computer name
        Set<CPErrors.Error> errors = new HashSet<CPErrors.Error>();
        if (!LangUtils.hasValue(this.name.getText())) {
            // An empty name is rejected before any event is built.
            errors.add(new CPErrors.Error(3006));
        }

        if (errors.size() > 0) {
            showErrors(errors);
            return;
        }

        // Only the changed parts are attached; getSourceComputer or getConfig return null for the
        // parts left unchanged.
        final Event.SaveBackupSourceEvent event = new Event.SaveBackupSourceEvent(this, this.source.getGuid());

        boolean nameChanged = isModifiedName();
        if (nameChanged) {
            // The new name is set on the object returned by clone(), not on the one the source
            // model hands out.
            Computer computer = (Computer) this.source.getComputerObject().clone();
            event.setComputer(computer);
            computer.setName(this.name.getText());
        }

        boolean allocatedChanged = isModifiedOfferedBytes();
        if (allocatedChanged) {
            // The new capacity goes into a clone of this computer's config entry, in bytes, or -1
            // for automatic.
            ComputerConfig computerConfig = (ComputerConfig) config.getConfig().socialNetwork.computerConfigs.get(source.getGuid()).clone();
            event.setConfig(computerConfig);
            event.getConfig().allocatedCapacity.setValue(getOfferedBytes());
        }

        // Puts the submit row in its loading state before the listeners receive the event.
        submitForm.setLoading();
        sendEvent(event);
    }

    public void showErrors(Collection<CPErrors.Error> errors) {
        // An empty collection means the save succeeded, so the panel closes.
        if (errors.isEmpty()) {
            sendEvent(new Event.CloseBackupSourceEvent(this));
            return;
        }
        // revert runs first because it ends in handleFormChanged, which can reset the submit row;
        // the errors are shown after it so they stay visible.
        revert();
        submitForm.showErrors(errors);
    }

    public void revert() {
        String sourceName = source.getDisplayName();
        // The header title is the "title" text formatted with the source's display name.
        String title = getString("title", sourceName);
        SWTUtil.setText(headerTitleLabel, title);
        SWTUtil.setText(name, sourceName);
        if (spaceOfferedText != null) {
            ComputerConfig conf = config.getConfig().socialNetwork.computerConfigs.get(source.getGuid());
            long allocatedCapacity = conf.allocatedCapacity.getValue() != null ? conf.allocatedCapacity.getValue() : -1;
            // Integer division by 1073741824 bytes per GB. A capacity of 5368709120 gives 5 and
            // selects OTHER; -1 gives 0 and selects AUTOMATIC with an empty field.
            long allowedGigaBytes = allocatedCapacity / 1073741824L; // bytes per GB
            if (allowedGigaBytes > 0) {
                spaceOfferedButtonGroup.setSelection(SpaceOfferedButton.OTHER);
                SWTUtil.setText(spaceOfferedText, "" + allowedGigaBytes);
            } else {
                spaceOfferedButtonGroup.setSelection(SpaceOfferedButton.AUTOMATIC);
                SWTUtil.setText(spaceOfferedText, "");
            }
            spaceOfferedText.setEnabled(allowedGigaBytes > 0);
        }
        // Refreshes the location from the config before recomputing the form state.
        handleModelUpdate(config);
        handleFormChanged();
    }

    private long getOfferedBytes() {
        // Returns -1 when there are no space controls, when automatic is chosen, or when the field
        // is empty or does not parse.
        if (spaceOfferedText == null) {
            return -1;
        }

        if (spaceOfferedButtonGroup.getSelection() == SpaceOfferedButton.AUTOMATIC) {
            return -1;
        }

        long offeredBytes = -1;
        String offerGigaBytesValue = spaceOfferedText.getText();
        if (LangUtils.hasValue(offerGigaBytesValue)) {
            try {
                // Gigabytes become bytes: "20" gives 20 × 1073741824 = 21474836480.
                offeredBytes = Long.parseLong(offerGigaBytesValue) * 1073741824L;
            } catch (NumberFormatException e) {
                log.log(Level.WARNING, e.getMessage(), e);
            }
        }
        return offeredBytes;
    }

    /**
     * Runs on each UI refresh so the relative "ago" text stays current.
     */
    public void handleEvent(AppComposite.UIRefreshEvent event) {
        refreshBackupStatus();
    }

    public void handleEvent(FormEvent.SubmitEvent event) {
        save();
    }

    /**
     * Every field edit recomputes the modified state and the data-loss warning.
     */
    public void handleEvent(FormEvent.ModifyEvent event) {
        handleFormChanged();
    }

    public void handleEvent(FormEvent.CancelEvent event) {
        sendEvent(new Event.CloseBackupSourceEvent(this));
    }

    //---------------------------------------------------------------
    // MODEL OBSERVER METHODS
    //---------------------------------------------------------------
    public void handleModelUpdate(ComputerModel model) {
        SWTUtil.setText(this.internalAddress, this.source.getFullAddress());
        // When there is no public address, the external field repeats the internal full address.
        if (LangUtils.hasValue(this.source.getPublicFullAddress())) {
            SWTUtil.setText(this.externalAddress, this.source.getPublicFullAddress());
        } else {
            SWTUtil.setText(this.externalAddress, this.source.getFullAddress());
        }
        layout(true, true);
    }

    public void handleModelUpdate(ConfigModel model) {
        String manifestPath = this.config.getManifestPath(this.source);
        if (LangUtils.hasValue(manifestPath)) {
            // The location is the manifest path joined with the source guid as an absolute path;
            // an empty manifest path clears it.
            String file = new File(manifestPath + "/" + this.source.getGuid()).getAbsolutePath();
            this.location.setFile(file);
        } else {
            this.location.setFile(null);
        }
    }

    public void handleModelUpdate(BackupStatsModel model) {
        refreshBackupStatus();
        // Stats changes can alter the status text's width, so the controls are laid out again.
        layoutControls();
    }

    public void handleModelUpdate(UserModel model) {
        // userLink is only non-null when the user was found, so the null model the constructor may
        // pass in is never read.
        if (userLink != null) {
            // Pro clients get plain text, since their link has no click handler; others get link
            // tags.
            String text = proClient ? model.getDisplayName() : "<a>" + model.getDisplayName() + "</a>";
            SWTUtil.setText(userLink, text);
            layout(true, true);
        }
    }

    //---------------------------------------------------------------
    //EXTERNAL EVENTS
    //---------------------------------------------------------------
    public static interface Event {

        /**
         * The handlers a listener must provide for this panel's three outgoing event types.
         */
        public static interface Listener {

            public void handleEvent(SaveBackupSourceEvent event);

            public void handleEvent(CloseBackupSourceEvent event);

            public void handleEvent(FriendPanel.Event.ShowPanelEvent event);

        }

        public static class CloseBackupSourceEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = -6165386120408929380L;

            public CloseBackupSourceEvent(final Object source) {
                super(source);
            }
        }

        /**
         * Built only by this panel, through its private constructor; it carries the source guid
         * and the changed Computer and/or ComputerConfig.
         */
        public static class SaveBackupSourceEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = 154568898708917472L;

            private final long guid;
            private Computer computer;
            private ComputerConfig config;

            private SaveBackupSourceEvent(final Object source, final long lGuid) {
                super(source);
                this.guid = lGuid;
            }

            public void setComputer(Computer lComputer) {
                this.computer = lComputer;
            }

            public void setConfig(ComputerConfig lConfig) {
                this.config = lConfig;
            }

            public Computer getSourceComputer() {
                return this.computer;
            }

            public ComputerConfig getConfig() {
                return this.config;
            }

            public long getGuid() {
                return this.guid;
            }
        }
    }

    public void addListener(IListener l) {
        // Registers the listener for all three event types that this panel sends.
        addListener(l, Event.SaveBackupSourceEvent.class, Event.CloseBackupSourceEvent.class, FriendPanel.Event.ShowPanelEvent.class);
    }

}
