/*
 * Renders one computer as a backup destination row with a status icon, a name link, an optional
 * fee label, a progress bar, a start button, a pause/resume button, a status line and a
 * collapsible detail grid. The constructor subscribes to the config, scan, computer, per-target
 * backup stats, restore queue, license and system models, builds the controls, then calls
 * modelUpdate(null) and layoutControls. Most model callbacks lead into modelUpdate, which works
 * out skins and visibility, then calls refreshStatusLineText and refreshDetail and re-lays out the
 * row. Hovering the pause button sets overridingStatusText, which the status line shows in place
 * of its computed text. Button clicks are sent as StartUsingEvent or ControlBackupDestinationEvent
 * to listeners registered through addListener.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.common.IComputer;
import com.ixlatra.common.config.RunWindow;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.common.util.DailyEvent;
import com.ixlatra.desktop.actions.LaunchBrowserAction;
import com.ixlatra.desktop.actions.ShowDestinationsAction;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPFormBuilder;
import com.ixlatra.desktop.layout.CPFormLayoutDataBuilder;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.BackupStatsCollection;
import com.ixlatra.desktop.model.BackupStatsModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.Model;
import com.ixlatra.desktop.model.RestoreJobQueueModel;
import com.ixlatra.desktop.model.ScanStatsModel;
import com.ixlatra.desktop.model.SystemModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.service.CPText;
import com.ixlatra.service.text.ArchiveMaintenanceStatus;
import com.ixlatra.service.text.OutOfSpaceReason;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.renrilin.auth.ExpireLicense;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.FileTodo;
import com.renrilin.event.IListener;
import com.renrilin.os.metadata.ResourceFile;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.CustomText;
import com.renrilin.swt.component.ImageButton;
import com.renrilin.swt.component.ImageWidget;
import com.renrilin.swt.component.ProgressBar;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.layout.GridLayoutDataBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.io.File;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

/**
 * Implements IModelObserver so each model's handleModelUpdate overload can choose between a full
 * modelUpdate and a lighter refresh of the status line alone.
 */
public class BackupDestination extends AppComposite implements IModelObserver {

    private static final Logger log = Logger.getLogger(BackupDestination.class.getName());
    /**
     * Fixed pixel width given to the first-column labels of detail rows 1 to 3, so their value
     * columns start at the same x position.
     */
    private static final int DETAIL_NAME_WIDTH = 70;

    /**
     * Models.
     */
    private final AppModel appModel;
    private final ConfigModel config;
    private final ComputerModel computer;
    /**
     * Stats for this computer only, looked up by its guid in the shared collection. The icon,
     * progress, pause button, status line and detail rows all read from it.
     */
    private final BackupStatsModel backupStats;
    /**
     * Collection of all targets' stats. It is used here to get this row's stats and, in the status
     * line, to check whether any destination is selected for backup.
     */
    private final BackupStatsCollection allBackupStats;
    private final ScanStatsModel scanStats;
    private final RestoreJobQueueModel restoreQueue;
    private final LicenseModel license;
    private final SystemModel system;
    /**
     * Container that holds this row. It is re-laid out when layoutView(true) runs, so a change in
     * this row's height reaches its siblings.
     */
    private final AppComposite parentPanel;

    /**
     * Controls.
     */
    private final CPFormBuilder form;
    private final ImageWidget icon;
    private final Link name;
    /**
     * Left null when the row is built for a channel partner. Every later use checks for null
     * first.
     */
    private final Label fees;
    private final ProgressBar progress;
    /**
     * Start-backup button. modelUpdate shows it only for computers that are not yet targets.
     */
    private final Button use;
    private final Link cpcSignUpLink;
    /**
     * Pause/resume button. Its skin, enabled state and tooltip are worked out in modelUpdate.
     */
    private final ImageButton pauseButton;
    private final Label statusLine;
    private final ImageButton expandButton;
    private final GridFormBuilder detailForm;
    private final Label detailTodoName;
    private final Label detailTodoValue;
    private final Label detailCompletedName;
    private final Label detailCompletedValue;
    private final Label detailSendingLabel;
    private final CustomText detailSendingFile;
    private final Label detailStatName;
    private final Label detailStatValue;
    private final Label detailSendingFileComplete;

    /**
     * Text set while the mouse is over the pause button. When it has a value it replaces the
     * computed status line.
     */
    private String overridingStatusText;
    /**
     * Cached display name and target flag from the last time the name was set. The name is trimmed
     * and set again only when one of them changes.
     */
    private String currentComputerName;
    private boolean currentComputerNameTarget;
    /**
     * Last scanning flag seen from ScanStatsModel. It lets the scan callback react only when
     * scanning starts or stops.
     */
    private boolean scanning = false;

    /**
     * Order matters here: models are fetched and observed first, then controls are created, and
     * only after every control exists are modelUpdate(null) and layoutControls called, because
     * both touch all of them.
     */
    public BackupDestination(AppComposite parent, AppComposite panel, AppModel app, ComputerModel computer,
            boolean channelPartner) {
        // Reuses the parent's id and double-buffers painting to cut flicker on frequent refreshes.
        super(parent, parent.getId(), SWT.DOUBLE_BUFFERED);
        // Kept as the event source for the pause button handler.
        final BackupDestination self = this;
        this.form = new CPFormBuilder(this);
        this.form.setFormLayoutDataBuilder(new CPFormLayoutDataBuilder().spacing(5, 0));

        // Models
        this.appModel = app;
        this.config = app.getConfigModel();
        this.config.addObserver(this);

        this.scanStats = app.getScanStats();
        this.scanStats.addObserver(this);
        this.allBackupStats = app.getBackupStats();

        this.computer = computer;
        this.computer.addObserver(this);

        // Must come after computer is assigned, because the stats are looked up by that computer's
        // guid.
        this.backupStats = allBackupStats.getTargetBackupStats(this.computer.getGuid());
        this.backupStats.addObserver(this);

        this.restoreQueue = app.getRestoreJobQueueModel();
        this.restoreQueue.addObserver(this);

        this.license = app.getLicenseModel();
        this.license.addObserver(this);

        this.system = app.getSystem();
        this.system.addObserver(this);

        // Parent to layout
        this.parentPanel = panel;

        // Status icon
        icon = form.createImage(CPImage.getImage("computer_dot_gray"), SWT.DOUBLE_BUFFERED);
        // Double-click re-applies the layout
        icon.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDoubleClick(MouseEvent e) {
                // Re-applies all layout attachments, so double-clicking the icon rebuilds a row
                // whose layout has gone out of line.
                layoutControls();
            }
        });

        // User clicked on computer name
        this.name = form.createLink();
        this.name.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Opens the destinations view for this computer, identified by its guid.
                ActionManager.run(new ShowDestinationsAction(BackupDestination.this.computer.getGuid()));
            }
        });

        // Fees are not shown for channel partners
        if (!channelPartner) {
            // Small, faded label, because it sits under the name as secondary text.
            this.fees = form.createLabel();
            this.fees.setFont(CPFont.SMALL);
            this.fees.setForeground(CPColor.FADED_TEXT);
        } else {
            this.fees = null;
        }

        // Progress
        this.progress = form.createProgress(CPImage.getProgressSkin("progress_inactive"));
        // Stays hidden until modelUpdate decides the computer is a target whose license has not
        // expired.
        this.progress.setVisible(false);

        // If not being backed up, give the user the chance to start using as a destination
        this.use = form.createButton("button.startBackup");
        this.use.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Disables the button right after asking to start, so it cannot be clicked twice.
                // It is enabled again by handleEvent(SaveDestinationResponseMessage) on success,
                // or by modelUpdate when the button goes from hidden to shown.
                sendEvent(new Event.StartUsingEvent(BackupDestination.this, BackupDestination.this.computer));
                BackupDestination.this.use.setEnabled(false);
            }
        });

        // Link to the sign-up page for CPC
        this.cpcSignUpLink = form.createLink("cpc.signupLink");
        this.cpcSignUpLink.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // For an SWT Link, the event text is the href of the clicked anchor, so the
                // browser opens the address held in the localized link string.
                ActionManager.run(new LaunchBrowserAction(e.text, true));
            }
        });

        // Pause button
        this.pauseButton = form.createImageButton("button_pause");
        // Hidden until modelUpdate finds a target that the license does not block.
        this.pauseButton.setVisible(false);
        this.pauseButton.addMouseTrackListener(new MouseTrackAdapter() {
            @Override
            public void mouseEnter(MouseEvent event) {
                // The hover text describes what a click would do: "resume" when the destination is
                // not selected for backup, "pause" when it is.
                if (!BackupDestination.this.backupStats.isSelectedForBackup()) {
                    overridingStatusText = BackupDestination.this.form.getString("status.resume");
                } else {
                    overridingStatusText = BackupDestination.this.form.getString("status.pause");
                }
                // The override only shows for target rows with non-empty stats, because
                // refreshStatusLineText returns earlier in the other cases.
                refreshStatusLineText();
            }

            @Override
            public void mouseExit(MouseEvent event) {
                // Clearing the override puts the computed text back. The full layout follows
                // because the restored text can be wider or narrower than the hover text.
                overridingStatusText = null;
                refreshStatusLineText();
                layout(true, true);
            }
        });
        this.pauseButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The pause flag carries the current selection state: true while selected for
                // backup, matching the "pause" hover text, and false when the hover offered
                // "resume".
                sendEvent(new Event.ControlBackupDestinationEvent(self, getComputer(), BackupDestination.this.backupStats.isSelectedForBackup()));
            }
        });

        // Status Line
        this.statusLine = form.createLabel();
        this.statusLine.setForeground(CPColor.FADED_TEXT);
        this.statusLine.setFont(CPFont.SMALL);

        // Expand/Collapse
        this.expandButton = form.createImageButton("button_detailsLess");
        this.expandButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Toggles the detail grid and re-lays out the parent too, because the row's height
                // changes.
                toggleDetail();
            }
        });

        // Detail form
        final AppComposite c = form.createChild("detail");
        // The detail rows live in their own child composite with a grid layout, so the whole block
        // can be included or excluded in the outer form as one unit.
        this.detailForm = new CPGridFormBuilder(c);
        this.detailForm.setFont(CPFont.SMALL);
        this.detailForm.setColor(CPColor.FADED_TEXT);
        // * Detail Row 1
        this.detailTodoName = this.detailForm.createLabel();
        this.detailTodoValue = this.detailForm.createLabel();
        // * Detail Row 2
        this.detailCompletedName = this.detailForm.createLabel();
        this.detailCompletedValue = this.detailForm.createLabel();
        // * Detail Row 3
        this.detailSendingLabel = this.detailForm.createLabel();
        this.detailSendingFile = this.detailForm.createCustomText();
        // Middle trimming keeps both the start and the file name end of a long path visible.
        this.detailSendingFile.setTrim(SWTUtil.TextTrim.MIDDLE);
        this.detailSendingFileComplete = this.detailForm.createLabel();
        // * Detail Row 4
        this.detailStatName = this.detailForm.createLabel();
        this.detailStatValue = this.detailForm.createLabel();
        // Collapse detail initially
        showDetail(false);

        // Fire refresh off
        modelUpdate(null);

        // schedule next refresh
        scheduleRefresh(60 * 1000);

        // Applied last, once every control referenced by the attachments has been created.
        layoutControls();
    }

    /**
     * Sets all form and grid attachments. showDetail also calls it, so it is run again whenever
     * the detail block is included or excluded.
     */
    public void layoutControls() {

        this.form.layout().compact();

        // Three columns: row 3 uses all three (label, file path, percent). The values in rows 1, 2
        // and 4 span two columns to fill the same width.
        this.detailForm.layout().compact().spacing(5, 5).columns(3);
        this.detailForm.layout(this.detailTodoName).size(DETAIL_NAME_WIDTH, -1);
        this.detailForm.layout(this.detailCompletedName).size(DETAIL_NAME_WIDTH, -1);
        this.detailForm.layout(this.detailSendingLabel).size(DETAIL_NAME_WIDTH, -1);

        this.form.layout(this.icon).leftEdge(this.use);

        /* Per-platform pixel adjustment for alignment.
         * Note: Ideally, font-size should be set to normalize the text.
         */
        int nameTopAdjustment = 0;
        // Per-platform top offset of the name against the start button's top edge: 8 px on
        // Macintosh, 3 px on Linux and Windows, and 0 on any other OS.
        if (SystemProperties.isOs(Os.Macintosh)) {
            nameTopAdjustment = 8;
        } else if (SystemProperties.isOs(Os.Linux)) {
            nameTopAdjustment = 3;
        } else if (SystemProperties.isOs(Os.Windows)) {
            nameTopAdjustment = 3;
        }

        // The name sits right of the icon, and its top follows the start button's top plus the
        // platform offset.
        this.form.layout(this.name).after(this.icon).top(new FormAttachment(use, nameTopAdjustment, SWT.TOP));

        // The progress bar ends 5 px left of the pause button, so the two never overlap.
        this.form.layout(this.progress).after(this.name, this.use, SWT.CENTER).right(new FormAttachment(pauseButton, -5, SWT.LEFT));

        // The fee label only exists when the row is not for a channel partner.
        if (this.fees != null) {
            this.form.layout(this.fees).after(this.name);
        }

        // The start button is pinned to the top-right corner and serves as the anchor for the
        // name, progress and sign-up link.
        this.form.layout(this.use).rightEdge().topEdge();

        this.form.layout(this.pauseButton).spacing(2, 0).rightEdge(progress);
        this.form.layout(this.statusLine).spacing(0, 2).below(this.progress);
        this.form.layout(this.expandButton).spacing(4, 0).after(this.statusLine);
        // The detail block goes under the status line and stretches to the right and bottom edges,
        // so it decides how tall the row is when expanded.
        this.form.layout(this.detailForm.getComposite()).spacing(0, 5).below(this.statusLine).rightEdge().bottomEdge();

        // CPC subscriber sign up
        this.form.layout(this.cpcSignUpLink).left(new FormAttachment(use, 0, SWT.CENTER))
                .top(new FormAttachment(use, nameTopAdjustment, SWT.TOP));

        // Detail Row 1
        this.detailForm.layout(this.detailTodoValue).fill(true, false).span(2);
        // Detail Row 2
        this.detailForm.layout(this.detailCompletedValue).fill(true, false).span(2);
        // Detail Row 3
        this.detailForm.layout(this.detailSendingFile).fill(true, false);
        // Detail Row 4
        this.detailForm.layout(this.detailStatName).align(SWT.DEFAULT, SWT.TOP);
        // Top alignment keeps the first line of the multi-line stats value level with the first
        // line of the stats names.
        this.detailForm.layout(this.detailStatValue).fill(true, false).span(2).align(SWT.DEFAULT, SWT.TOP);
    }

    /**
     * With panel set to false, only this row is re-laid out. That is enough when the row's height
     * cannot have changed, as in the system-model and periodic refresh paths.
     */
    public void layoutView(boolean panel) {
        layout(true, true);

        // don't worry about parent if it's not in a panel (e.g. among progresses at the top of the panel)
        if (panel) {
            this.parentPanel.layout(true, true);
        }
    }

    public ComputerModel getComputer() {
        return this.computer;
    }

    private static String getTodoFilename(FileTodo todo) {
        String filename = null;
        if (todo != null) {
            final BackupFile bfile = todo.getBackupFile();
            if (bfile != null) {
                File file = bfile.getSourceFile();
                if (file instanceof ResourceFile) {
                    file = ((ResourceFile) file).getActualFile();
                }
                filename = CPFormatter.getPath(file);
            }
        }
        return filename;
    }

    /**
     * The detail composite's visibility is the only record of the expanded state, so toggling
     * reads it and shows the opposite.
     */
    private void toggleDetail() {
        showDetail(!this.detailForm.getComposite().isVisible());
        layoutView(true);
    }

    /**
     * Includes or excludes the detail composite in the outer form, swaps the expand button skin,
     * and then lays out the controls again so the change takes effect.
     */
    private void showDetail(boolean show) {
        this.form.layout(this.detailForm.getComposite()).include(show);
        if (show) {
            this.expandButton.setSkin(CPImage.getButtonSkin("button_detailsMore"));
            // Fills the rows right away, so the block never appears with old text when it expands.
            refreshDetail();

            // Print out backup stats
            final Logger backupStatsLogger = Logger.getLogger(BackupStats.class.getName());
            // Same condition as the first half of isShowDetailStats: FINER enabled on the
            // BackupStats logger and non-empty stats.
            if (backupStatsLogger.isLoggable(Level.FINER) && !this.backupStats.isEmpty()) {
                backupStatsLogger.finer(this.backupStats.getStats().toString());
            }
        } else {
            this.expandButton.setSkin(CPImage.getButtonSkin("button_detailsLess"));
            // On collapse, the sending label and file are hidden explicitly. refreshDetail returns
            // early while the block is collapsed, so it would not update them.
            SWTUtil.setVisible(this.detailSendingLabel, false);
            SWTUtil.setVisible(this.detailSendingFile, false);
        }
        layoutControls();
    }

    @Override
    public void handleModelUpdate(final ConfigModel model) {
        // Config changes only affect the status line, which reads the path set and the backup run
        // window.
        refreshStatusLineText();
    }

    @Override
    public void handleModelUpdate(final ScanStatsModel model) {
        // Applies the same visibility rule as the progress bar in modelUpdate: a target whose
        // license has not expired.
        final boolean cpcExpired = isCpcExpired();
        final boolean showProgress = this.computer.isTarget() && !cpcExpired;
        boolean update;
        if (showProgress) {
            // Only a change in the scanning state triggers a full modelUpdate. For example, false
            // to true refreshes the row, while repeated true updates during a scan do nothing.
            update = model.isScanning() != this.scanning;
            this.scanning = model.isScanning();
            if (update) {
                modelUpdate(model);
            }
        }
    }

    @Override
    public void handleModelUpdate(final ComputerModel model) {
        modelUpdate(model);
    }

    @Override
    public void handleModelUpdate(final BackupStatsModel model) {
        modelUpdate(model);
    }

    @Override
    public void handleModelUpdate(RestoreJobQueueModel model) {
        modelUpdate(model);
    }

    @Override
    public void handleModelUpdate(LicenseModel model) {
        modelUpdate(model);
    }

    @Override
    public void handleModelUpdate(SystemModel model) {
        // System changes drive the "system paused" and "system busy" status texts. The row height
        // stays the same, so the parent is not re-laid out.
        refreshStatusLineText();
        layoutView(false);
    }

    /**
     * Refreshes the time-based texts, namely the connected-duration tooltip and the elapsed times
     * in the status line, without running the full modelUpdate.
     */
    public void handleEvent(UIRefreshEvent event) {
        refreshIcon();
        refreshStatusLineText();
        layoutView(false);
    }

    /**
     * True only for a computer flagged by isCpc whose license is authorized and in the
     * EXPIRED_FREE_TRIAL state. An expired subscription does not count here.
     */
    private boolean isCpcExpired() {
        final boolean cpcExpired = this.computer.isCpc() && this.license.isAuthorized()
                && CPRule.getCPCLicenseState(this.license.getLicense()) == CPRule.CPCLicenseState.EXPIRED_FREE_TRIAL;
        return cpcExpired;
    }

    @Override
    public void modelUpdate(Model model) {
        if (log.isLoggable(Level.FINEST)) {
            if (model != null) {
                log.finest(MessageFormat.format("modelUpdate  (guid={0,number,####}, {1})", this.computer.getGuid(),
                        model.getClass().getSimpleName()));
            } else {
                log.finest(MessageFormat.format("modelUpdate  (guid={0,number,####})", this.computer.getGuid()));
            }
        }

        // The completed ratio of the scanned data for this target, given to the progress bar
        // further down.
        double ratio = this.scanStats.getCompletedRatio(this.backupStats);
        final boolean cpcExpired = isCpcExpired();

        // * ICON
        refreshIcon();

        // Progress
        String progressStyle = "progress_inactive";
        // The progress skin shows "active" only while the destination is selected for backup,
        // whether or not data is moving.
        if (this.backupStats.isSelectedForBackup()) {
            progressStyle = "progress_active";
        }
        this.progress.setSkin(CPImage.getProgressSkin(progressStyle));
        // While a scan runs, the total is not yet known, so the bar animates instead of showing a
        // ratio.
        this.progress.setIndeterminate(this.scanStats.isScanning());

        // * NAME
        // Layout will change. calculate available space now... too much overlap at times
        if (model == null || model == this.computer) {
            final String longName = this.computer.getDisplayName();
            // Trims again when no name is cached, the display name changed, or the target flag
            // flipped. The pixel budget depends on that flag.
            if (!LangUtils.hasValue(this.currentComputerName) || !this.currentComputerName.equals(longName) || this.currentComputerNameTarget != this.computer.isTarget()) {

                this.currentComputerName = longName;
                this.currentComputerNameTarget = this.computer.isTarget();
                // Targets get 137 px for the name and other computers get 180 px.
                final int widthInPixels = this.computer.isTarget() ? 137 : 180;
                String trimmedName = SWTUtil.trim(this, longName, widthInPixels, SWTUtil.TextTrim.RIGHT);
                // The trimmed text is wrapped as a link so the Link widget shows it as clickable.
                trimmedName = SWTUtil.link(trimmedName);
                SWTUtil.setText(this.name, trimmedName);
                if (this.computer.isTarget()) {
                    // Only targets get a fixed name width in the layout, so the progress bar
                    // attached after the name starts at the same x position in every target row.
                    this.form.layout(this.name).size(widthInPixels, -1);
                }
            }
        }

        if (this.fees != null) {
            String feeText = "";
            // With no authorized license the fee text stays empty.
            if (this.license.isAuthorized()) {
                final ILicense lic = this.license.getLicense();
                final CPRule.CPCLicenseState state = CPRule.getCPCLicenseState(lic);
                if (state.equals(CPRule.CPCLicenseState.ACTIVE_SUBSCRIPTION)) {
                    feeText = getString("cpcFee.activeSubscription");
                } else if (state.equals(CPRule.CPCLicenseState.ACTIVE_FREE_TRIAL)) {
                    final ExpireLicense expireLicense = this.license.getFreeTrialLicense();
                    // Remaining trial time is the expiry minus now. For example, an expiry
                    // 86,400,000 ms away is shown as one day.
                    final long remaining = expireLicense.getExpireDate() - Time.getNowInMillis();
                    final String duration = CPText.getElapsedTimeString(remaining, true);
                    feeText = getString("cpcFee.activeFreeTrial", duration);
                } else if (state.equals(CPRule.CPCLicenseState.EXPIRED_SUBSCRIPTION)) {
                    feeText = getString("cpcFee.expiredSubscription");
                } else { // any other state
                    feeText = getString("cpcFee.expiredFreeTrial");
                }
            }
            SWTUtil.setText(this.fees, feeText);
            // Shown only for computers flagged by isCpc that are either not targets or have an
            // expired trial. For example, such a target with an active subscription hides the fee.
            this.fees.setVisible(this.computer.isCpc() && (!this.computer.isTarget() || cpcExpired));
        }

        // Progress
        final boolean showProgress = this.computer.isTarget() && !cpcExpired;
        // The bar only appears for a target whose license has not expired. The ratio is still
        // passed in every time.
        this.progress.setVisible(showProgress);
        this.progress.setCompleteRatio(ratio);

        // Use button
        final boolean useWasVisible = this.use.isVisible();
        // Computers flagged by isCpc need the "admin.backup.source.hosted" authorization before
        // they can be backed up to.
        final boolean cpcNoBackup = this.computer.isCpc() && !this.license.isAuthorized("admin.backup.source.hosted");
        // The start button is offered only for computers that are not yet targets and are not
        // blocked by that license rule.
        this.use.setVisible(!this.computer.isTarget() && !cpcNoBackup);
        if (!useWasVisible && this.use.isVisible()) {
            this.use.setEnabled(true);
        }

        // sign-up link
        this.cpcSignUpLink.setVisible(cpcExpired);

        // The pause button needs a target, the hosted-backup authorization where it applies, and a
        // license that has not expired.
        final boolean showPauseButton = this.computer.isTarget() && !cpcNoBackup && !cpcExpired;
        this.pauseButton.setVisible(showPauseButton);
        if (showPauseButton) {
            boolean running = false;
            // Show appropriate button graphic
            if (!this.backupStats.isPaused() && this.backupStats.isSelectedForBackup()) {
                this.pauseButton.setSkin(CPImage.getButtonSkin("button_pause"));
                running = true;
            } else {
                this.pauseButton.setSkin(CPImage.getButtonSkin("button_play"));
            }

            // Only worked out when not running. The first matching reason becomes the tooltip and
            // disables the button. When no reason applies, the button stays enabled.
            String reasonDisabled = null;
            if (!running) {
                boolean withinSchedule = true;
                final RunWindow window = this.config.getConfig().serviceBackup.backupRunWindow.getValue();
                // An always-run window is treated as inside the schedule. Otherwise DailyEvent
                // checks whether now falls between the start and end times of day. If the times
                // cannot be parsed, a warning is logged and withinSchedule stays true.
                if (!window.isAlwaysRun()) {
                    try {
                        final DailyEvent event = new DailyEvent(window.getStartTimeOfDay(), window.getEndTimeOfDay());
                        withinSchedule = event.within();
                    } catch (ParseException e) {
                        log.log(Level.WARNING, e.getMessage(), e);
                    }
                }

                // A paused backup leaves reasonDisabled null, so the button stays clickable and
                // the user can resume.
                if (this.backupStats.isPaused()) {
                    // Button stays enabled so the user can unpause
                } else if (!this.computer.isConnected()) {
                    reasonDisabled = this.form.getString("status.waitingOnConnection");
                } else if (!this.backupStats.isBackupReady()) {
                    // A missing code is treated as NOT_AVAILABLE. The localized key is
                    // "status.BackupNotReadyCode." plus the code name, and that text is wrapped in
                    // "status.notReady".
                    BackupNotReadyCode nrc = this.backupStats.getBackupNotReadyCode();
                    if (nrc == null) {
                        nrc = BackupNotReadyCode.NOT_AVAILABLE;
                    }
                    final String enumKey = BackupNotReadyCode.class.getSimpleName() + "." + nrc.toString();
                    final String why = this.form.getString("status." + enumKey);
                    reasonDisabled = this.form.getString("status.notReady", why);
                } else if (this.restoreQueue.isRestoring(false)) {
                    reasonDisabled = this.form.getString("status.restoring");
                } else if (this.backupStats.isValidating()) {
                    reasonDisabled = this.form.getString("status.validating");
                } else if (!withinSchedule) {
                    // The start time is parsed as "HH:mm" and re-formatted as a short,
                    // locale-specific time. For example, "22:00" becomes "10:00 PM" in a US
                    // locale. If parsing fails, the raw string is shown.
                    String timeValue = window.getStartTimeOfDay();
                    try {
                        final Date d = Time.parseDateFromString("HH:mm", window.getStartTimeOfDay());
                        final DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
                        timeValue = df.format(d);
                    } catch (ParseException e) {
                        log.log(Level.WARNING, e.getMessage(), e);
                    }
                    reasonDisabled = this.form.getString("status.scheduled", timeValue);
                } else {
                    // With nothing else blocking, a completed backup is the last reason to disable
                    // a resume.
                    final boolean complete = CPRule.isBackupComplete(this.backupStats.getStats(), this.scanStats.isScanning(), true);
                    if (complete) {
                        reasonDisabled = this.form.getString("status.complete");
                    }
                }
            }

            if (LangUtils.hasValue(reasonDisabled)) {
                this.pauseButton.setEnabled(false);
                // The tooltip is only replaced when its text differs, which avoids resetting a
                // tooltip that is already showing.
                if (!reasonDisabled.equals(this.pauseButton.getToolTipText())) {
                    this.pauseButton.setToolTipText(reasonDisabled);
                }
            } else {
                this.pauseButton.setEnabled(true);
                this.pauseButton.setToolTipText(null);
            }
            // Forces a repaint so the new skin and enabled state show at once.
            this.pauseButton.redraw();
        }

        // Must run before the collapse check below, because refreshStatusLineText is what decides
        // whether the expand button is visible.
        refreshStatusLineText();

        // Collapse the detail when the expand button is hidden or the CPC license expired
        if (!this.expandButton.isVisible() || cpcExpired) {
            showDetail(false);
        }

        // Detail
        refreshDetail();

        // Re-lays out the parent as well, because the visibility changes above can alter this
        // row's height.
        layoutView(true);
    }

    /**
     * Picks the status dot. Only connected targets with a license that has not expired get a color
     * from the backup state. Other connected computers get green, and disconnected ones get gray.
     */
    private void refreshIcon() {
        final boolean cpcExpired = isCpcExpired();
        // Uses the third argument false, the variant that the detail stats label as ignoring
        // scheduled work.
        final boolean completeAndNoScheduled = CPRule.isBackupComplete(this.backupStats.getStats(), this.scanStats.isScanning(), false);

        String iconName = "computer_dot_gray";
        if (this.computer.isConnected() && this.computer.isTarget() && !cpcExpired) {
            final CPRule.BackupStatus bs = this.appModel.getTargetStatus(this.computer.getGuid());
            // Completion is checked before the warning and severe states, so a complete backup
            // shows the complete dot even when the target status is WARNING.
            if (completeAndNoScheduled) {
                iconName = "computer_dot_green_complete";
            } else if (bs == CPRule.BackupStatus.WARNING) {
                iconName = "computer_dot_yellow";
            } else if (bs == CPRule.BackupStatus.SEVERE) {
                iconName = "computer_dot_red";
            } else if (this.backupStats.isOutOfSpace()) {
                iconName = "computer_dot_red";
            } else {
                iconName = "computer_dot_green";
            }
        } else if (this.computer.isConnected()) {
            iconName = "computer_dot_green";
        } else {
            iconName = "computer_dot_gray";
        }
        this.icon.setImage(CPImage.getImage(iconName));

        // * Tooltip
        String iconTooltip = null;
        if (this.computer.isConnected()) {
            // Connected duration is now minus the connect time, formatted as an elapsed-time
            // string.
            final String duration = CPText.getElapsedTimeString(Time.getNowInMillis() - this.computer.getConnectedTimeInMillis(), true);
            iconTooltip = getString("icon.connected", duration);
        } else {
            iconTooltip = getString("icon.disconnected");
        }
        // An empty localized tooltip leaves the previous tooltip in place instead of clearing it.
        if (LangUtils.hasValue(iconTooltip)) {
            this.icon.setToolTipText(iconTooltip);
        }
    }

    /**
     * Builds the one-line status. The first matching case in the cascade wins, so the order of the
     * branches is the priority. It also decides whether the expand button is visible.
     */
    private void refreshStatusLineText() {
        // Don't show anything to subscribers whose computers are expired
        final boolean cpcExpired = this.computer.isCpc() && this.license.isAuthorized()
                && CPRule.getCPCLicenseState(this.license.getLicense()) == CPRule.CPCLicenseState.EXPIRED_FREE_TRIAL;

        // status line
        String statusLineText = "";
        // For computers that are not targets, or whose trial has expired, the status is cleared,
        // the expand button is hidden and the line is removed from the layout, so it takes no
        // space.
        if (!this.computer.isTarget() || cpcExpired) {
            SWTUtil.setText(this.statusLine, statusLineText);
            this.expandButton.setVisible(false);
            this.form.layout(this.statusLine).include(false);
            return;
        }
        this.form.layout(this.statusLine).include(true);
        // Empty stats blank the line and return before the expand button visibility is touched.
        if (this.backupStats.isEmpty()) {
            SWTUtil.setText(this.statusLine, "");
            return;
        }

        if (LangUtils.hasValue(this.overridingStatusText)) {
            SWTUtil.setText(this.statusLine, this.overridingStatusText);
            return;
        }

        // Complete here uses the third argument true, the "none scheduled" variant in the detail
        // stats.
        final boolean complete = CPRule.isBackupComplete(this.backupStats.getStats(), this.scanStats.isScanning(), true);
        final CPRule.BackupStatus bs = this.appModel.getTargetStatus(this.computer.getGuid());

        // Cache some calculations
        final String done = CPFormatter.getFileSizeString(this.scanStats.getCompletedSize(this.backupStats));
        // Time differences fall back to 0 when their timestamp is not positive. For example, a
        // last-backup timestamp of 0 gives lastBackupTimeDiff 0, which suppresses the "last
        // backup" suffix at the end.
        final long nextBackup = CPRule.getNextBackup(this.backupStats.getStats(), this.license.getLicense());
        final long nextBackupTimeDiff = (nextBackup > 0) ? (nextBackup - Time.getNowInMillis()) : 0;
        final long lastBackupTimeDiff = (this.backupStats.getLastBackupTimestamp() > 0) ? (Time.getNowInMillis() - this.backupStats.getLastBackupTimestamp())
                : 0;
        final long nextBackupResumeTimeDiff = this.backupStats.getStats().getRemainingResumeInMillis();
        final long systemResumeTimeDiff = this.system.getRemainingSystemResumeInMillis();
        final boolean systemBusy = this.system.isSystemBusy();
        boolean showLastBackup = false;
        boolean showDetailsButton = true;

        // * Status Line
        this.statusLine.setForeground(CPColor.FADED_TEXT);
        // A disconnection with an error code has top priority. It shows red, with text keyed as
        // "status.DisconnectedCode." plus the code name and wrapped in "status.notReady".
        if (!this.computer.isConnected() && CPRule.isErrorDisconnectCode(this.computer.getDisconnectedCode())) {
            this.statusLine.setForeground(CPColor.SEVERE_RED);
            final IComputer.DisconnectedCode dcode = this.computer.getDisconnectedCode();
            final String why = this.form.getString("status." + IComputer.DisconnectedCode.class.getSimpleName() + "." + dcode.toString());
            statusLineText = this.form.getString("status.notReady", why);
        } else if (this.config.getPathSet().isEmpty()) {
            this.statusLine.setForeground(CPColor.FADED_TEXT);
            statusLineText = this.form.getString("status.noFiles");
            showDetailsButton = false;
        } // system is paused
        else if (systemResumeTimeDiff > 0) {
            this.statusLine.setForeground(CPColor.FADED_TEXT);
            statusLineText = this.form.getString("status.systemPaused", CPText.getElapsedTimeString(systemResumeTimeDiff));
        }// system is busy
        else if (systemBusy) {
            this.statusLine.setForeground(CPColor.FADED_TEXT);
            statusLineText = this.form.getString("status.systemBusy");
        }// paused
        else if (nextBackupResumeTimeDiff > 0) {
            this.statusLine.setForeground(CPColor.FADED_TEXT);
            statusLineText = this.form.getString("status.backupPaused", CPText.getElapsedTimeString(nextBackupResumeTimeDiff));
        } else if (this.computer.isCpc() && !this.license.isAuthorized("admin.backup.source.hosted")) {
            this.statusLine.setForeground(CPColor.FADED_TEXT);
            final CPRule.CPCLicenseState state = CPRule.getCPCLicenseState(this.license.getLicense());
            if (state.equals(CPRule.CPCLicenseState.EXPIRED_SUBSCRIPTION)) {
                statusLineText = this.form.getString("status.cpcExpired.subscription");
            } else { // any other state
                statusLineText = this.form.getString("status.cpcExpired.freeTrial");
            }
        }// out of space
        else if (this.backupStats.isOutOfSpace()) {
            this.statusLine.setForeground(CPColor.SEVERE_RED);
            final String reasonText = OutOfSpaceReason.getReasonText(this.backupStats.getOutOfSpace());
            statusLineText = this.form.getString("status.outofspace", reasonText);
        } else if (this.computer.isConnected() && this.backupStats.isMaintaining()) {
            // archive maintenance
            statusLineText = this.form.getString("status.maintaining");
            final ArchiveMaintenanceStats maintStats = this.backupStats.getArchiveMaintenanceStats();
            final String maintStatus = ArchiveMaintenanceStatus.getStatusLine(maintStats);
            if (LangUtils.hasValue(maintStatus)) {
                statusLineText = maintStatus;
            }
        }// cache maintenance
        else if (this.backupStats.isMaintainingCache()) {
            statusLineText = this.form.getString("status.maintaining");
            final ArchiveMaintenanceStats maintStats = this.backupStats.getCacheMaintenanceStats();
            final String maintStatus = ArchiveMaintenanceStatus.getStatusLine(maintStats);
            if (LangUtils.hasValue(maintStatus)) {
                statusLineText = maintStatus;
            }
        }// * Connected
        else if (this.computer.isConnected()) {

            // * Next Backup
            // Scheduled for 10:00pm (Current backup complete)
            boolean withinSchedule = true;
            final RunWindow window = this.config.getConfig().serviceBackup.backupRunWindow.getValue();
            if (!window.isAlwaysRun()) {
                try {
                    final DailyEvent event = new DailyEvent(window.getStartTimeOfDay(), window.getEndTimeOfDay());
                    withinSchedule = event.within();
                } catch (ParseException e) {
                    log.log(Level.WARNING, e.getMessage(), e);
                }
            }

            if (this.restoreQueue.isRestoring(false)) {
                statusLineText = this.form.getString("status.restoring");
            } else if (this.backupStats.isValidating()) {
                String validatingKey = "status.validating";
                statusLineText = this.form.getString(validatingKey);

                // When sync progress exists, a ".files" or ".blocks" percent detail is appended to
                // the validating text.
                final BackupStats.SyncProgressStats syncProgressStats = this.backupStats.getSyncProgressStats();
                if (syncProgressStats != null) {
                    final String detailsKey = "status.validating" + (syncProgressStats.isFiles() ? ".files" : ".blocks");
                    final String details = this.form.getString(detailsKey, syncProgressStats.getPercent());
                    statusLineText += details;
                }
            } else if (this.backupStats.isSelectedForBackup()) {
                // * Synchronizing - scanning, waiting, estimated time
                if (this.backupStats.isPaused()) {
                    statusLineText = this.form.getString("status.wait");
                } else if (this.scanStats.isScanning() || !CPRule.isRateValid(this.backupStats.getCompletedRateInBytesPerSec())) {
                    statusLineText = this.form.getString("status.running");
                } else {
                    final long millis = getRemainingMillis();
                    statusLineText = this.form.getString("status.remaining", CPText.getElapsedTimeString(millis));
                }
            } else if (this.scanStats.isScanning()) {
                // not first scan, we've got files, just scanning for changes
                showLastBackup = true;
                statusLineText = this.form.getString("status.scanning");
            } // backup not ready
            else if (!this.backupStats.isBackupReady()) {
                BackupNotReadyCode nrc = this.backupStats.getBackupNotReadyCode();
                if (nrc == null) {
                    nrc = BackupNotReadyCode.NOT_AVAILABLE;
                }
                final String why = this.form.getString("status." + BackupNotReadyCode.class.getSimpleName() + "." + nrc.toString());
                statusLineText = this.form.getString("status.notReady", why);
            } // backup complete
            else if (complete) {
                statusLineText = this.form.getString("status.complete", done);
            } else if (!withinSchedule) {
                String timeValue = window.getStartTimeOfDay();
                try {
                    final Date d = Time.parseDateFromString("HH:mm", window.getStartTimeOfDay());
                    final DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
                    timeValue = df.format(d);
                } catch (ParseException e) {
                    log.log(Level.WARNING, e.getMessage(), e);
                }
                statusLineText = this.form.getString("status.scheduled", timeValue);
            } else if ((nextBackupTimeDiff > 0) && !this.allBackupStats.isSelectedForBackup()) {
                statusLineText = this.form.getString("status.nextBackup", CPText.getElapsedTimeString(nextBackupTimeDiff));
            } else {
                showLastBackup = true;
                statusLineText = this.form.getString("status.waitingForBackup");
            }
        } // computer's not connected
        else {
            // * Disconnected
            if (bs == CPRule.BackupStatus.WARNING) {
                // warning
                this.statusLine.setForeground(CPColor.FADED_TEXT);
                statusLineText = this.form.getString("status.backupStatus", CPText.getElapsedTimeString(lastBackupTimeDiff));
            } else if (bs == CPRule.BackupStatus.SEVERE) {
                // severe
                this.statusLine.setForeground(CPColor.SEVERE_RED);
                statusLineText = this.form.getString("status.backupStatus", CPText.getElapsedTimeString(lastBackupTimeDiff));
            } else if (complete) {
                // complete
                statusLineText = this.form.getString("status.complete", done);
            } else {
                // not complete
                showLastBackup = true;
                statusLineText = this.form.getString("status.waitingOnConnection");
            }
        }

        // Wraps the chosen text together with the last-backup age through the "status.lastBackup"
        // template, but only when a last backup time is known.
        if (showLastBackup && (lastBackupTimeDiff > 0)) {
            statusLineText = this.form.getString("status.lastBackup", statusLineText, CPText.getElapsedTimeString(lastBackupTimeDiff));
        }

        // * Show details button?
        final boolean scanningAndBackup = this.backupStats.isScanning() && this.backupStats.isBackingUp();
        final boolean showExpandButton = (showDetailsButton && (!this.backupStats.isScanning() || scanningAndBackup)) || isShowDetailStats();
        this.expandButton.setVisible(showExpandButton);

        SWTUtil.setText(this.statusLine, statusLineText);
    }

    private void refreshDetail() {
        if (!this.detailForm.getComposite().isVisible()) {
            return;
        }

        // line 1
        final boolean showLineOne = !this.scanStats.isScanning();
        this.detailForm.layout(this.detailTodoName).include(showLineOne);
        this.detailForm.layout(this.detailTodoValue).include(showLineOne);
        if (showLineOne) {
            final long todoFiles = this.scanStats.getRemainingFilesToBackup(this.backupStats, true);
            final String todoFilesString = CPText.getPlural("file", todoFiles).toLowerCase();
            final long todoSize = this.backupStats.getNumRemainingSourceBytesAdjustedWithTodo() + this.backupStats.getNumScheduledBytes();
            final String todoSizeString = CPFormatter.getFileSizeString(todoSize);
            final String line1LabelName = (this.backupStats.isSelectedForBackup() ? "remaining" : "todo");
            final String line1Label = this.detailForm.getString(line1LabelName);
            final String line1Value = this.detailForm.getString("backupSize", todoFilesString, todoSizeString);
            SWTUtil.setText(this.detailTodoName, line1Label);
            SWTUtil.setText(this.detailTodoValue, line1Value);
        }

        // line 2
        final boolean showLineTwo = !this.scanStats.isScanning() && !this.backupStats.isEmpty();
        this.detailForm.layout(this.detailCompletedName).include(showLineTwo);
        this.detailForm.layout(this.detailCompletedValue).include(showLineTwo);
        if (showLineTwo) {
            final long completedFiles = this.scanStats.getCompletedFiles(this.backupStats);
            final String completedFilesString = CPText.getPlural("file", completedFiles).toLowerCase();
            final long completedSize = this.scanStats.getCompletedSize(this.backupStats);
            final String completedSizeString = CPFormatter.getFileSizeString(completedSize);

            final String line2Label = this.detailForm.getString("completed");
            String line2Value = "";
            // The transfer rate, formatted as bits, is added only while selected and while the
            // rate is valid.
            if (this.backupStats.isSelectedForBackup() && CPRule.isRateValid(this.backupStats.getCompletedRateInBytesPerSec())) {
                final String rate = CPFormatter.getFileSizeStringAsBits(this.backupStats.getCompletedRateInBytesPerSec());
                line2Value = this.detailForm.getString("backupSize.active", completedFilesString, completedSizeString, rate);
            } else {
                line2Value = this.detailForm.getString("backupSize", completedFilesString, completedSizeString);
            }

            SWTUtil.setText(this.detailCompletedName, line2Label);
            SWTUtil.setText(this.detailCompletedValue, line2Value);
        }

        // line 3
        final boolean showLineThree = (!this.backupStats.isEmpty() && this.computer.isTarget() && this.backupStats.isSelectedForBackup() && !this.backupStats
                .isValidating());
        SWTUtil.setVisible(this.detailSendingLabel, showLineThree);
        SWTUtil.setVisible(this.detailSendingFile, showLineThree);
        SWTUtil.setVisible(this.detailSendingFileComplete, showLineThree);
        if (showLineThree) {
            // Sending takes precedence over analyzing, and each uses its own completion ratio
            // getter.
            final boolean sending = this.backupStats.getSendingFileTodo() != null && !this.backupStats.getSendingFileTodo().isDoneSending();
            final boolean analyzing = this.backupStats.getAnalyzingFileTodo() != null && !this.backupStats.getAnalyzingFileTodo().isDoneAnalyzing();
            double completionRatio = 0.0d;

            String label = null;
            FileTodo todo = null;
            if (sending) {
                label = this.detailForm.getString("sending");
                todo = this.backupStats.getSendingFileTodo();
                if (todo != null) {
                    completionRatio = todo.getCompletionRatio();
                }
            } else if (analyzing) {
                label = this.detailForm.getString("analyzing");
                todo = this.backupStats.getAnalyzingFileTodo();
                if (todo != null) {
                    completionRatio = todo.getAnalysisCompletionRatio();
                }
            }

            // When neither a send nor an analysis is in progress, the row keeps whatever text it
            // showed last.
            if ((todo != null) && LangUtils.hasValue(label)) {
                final String file = getTodoFilename(todo);
                String completeText = "";
                // The percent is shown only strictly between 0 and 1. For example, 0.42 is shown
                // in parentheses, while 0 or 1 shows nothing.
                if ((completionRatio < 1.0) && (completionRatio > 0.0)) {
                    final String percent = CPFormatter.getPercent(completionRatio);
                    completeText = "(" + percent + ")";
                }
                SWTUtil.setText(this.detailSendingLabel, label);
                this.detailSendingFile.setText(file);
                SWTUtil.setText(this.detailSendingFileComplete, completeText);
            }
        }

        // line 4
        refreshDetailStats();
    }

    /**
     * Builds two parallel multi-line strings, names and values. Each name line has a matching
     * value line, so the two labels read as a table. Section headers add a blank line plus a title
     * to names, and two newlines to values.
     */
    private void refreshDetailStats() {
        SWTUtil.setVisible(this.detailStatName, isShowDetailStats());
        SWTUtil.setVisible(this.detailStatValue, isShowDetailStats());

        // Only set the text if it's showing - otherwise this code forms the strings and uses a lot of Memory!
        if (isShowDetailStats()) {
            final StringBuilder names = new StringBuilder();
            final StringBuilder values = new StringBuilder();

            // * BACKUP
            names.append("\n").append("BACKUP\n");
            values.append("\n\n");

            final boolean backupReady = this.backupStats.isBackupReady();
            names.append("backupReady\n");
            values.append(backupReady).append("\n");
            // The not-ready code row is added in pairs with its value only when the backup is not
            // ready, which keeps the two columns aligned.
            if (!backupReady) {
                names.append("backupNotReadyCode\n");
                values.append(this.backupStats.getBackupNotReadyCode()).append("\n");
            }
            // Show "synchronizing" if backup is busy working on manifest
            names.append("synchronizing\n");
            values.append(this.backupStats.isValidating()).append("\n");
            names.append("selectedForBackup\n");
            values.append(this.backupStats.isSelectedForBackup()).append("\n");
            names.append("backingUp\n");
            values.append(this.backupStats.isBackingUp()).append("\n");
            names.append("paused\n");
            values.append(this.backupStats.isPaused()).append("\n");
            // The resume countdown row appears only while a timed pause is in effect.
            if (this.backupStats.getStats().getRemainingResumeInMillis() > 0) {
                names.append("remainingResumeInMillis\n");
                values.append(CPText.getElapsedTimeString(this.backupStats.getStats().getRemainingResumeInMillis())).append("\n");
            }
            // Complete: Equivalent
            names.append("isBackupComplete (ignores scheduled)\n");
            final boolean complete = CPRule.isBackupComplete(this.backupStats.getStats(), this.scanStats.isScanning(), false);
            values.append(complete).append("\n");
            // Complete: Format specifically for icon
            names.append("isBackupComplete (none scheduled)\n");
            final boolean completeAndNoScheduled = CPRule.isBackupComplete(this.backupStats.getStats(), this.scanStats.isScanning(), true);
            values.append(completeAndNoScheduled).append("\n");
            // Both branches add exactly one outOfSpace line, so the columns stay aligned either
            // way.
            if (this.backupStats.isOutOfSpace()) {
                names.append("outOfSpace\n");
                values.append(this.backupStats.getOutOfSpace()).append("\n");
            } else {
                names.append("outOfSpace\n");
                values.append(Boolean.FALSE).append("\n");
            }
            names.append("numRemainingFilesToBackup\n");
            values.append(this.backupStats.getNumRemainingFilesToBackup()).append("\n");
            names.append("numRemainingSourceBytes\n");
            values.append(CPFormatter.getFileSizeString(this.backupStats.getNumRemainingSourceBytes())).append("\n");
            names.append("estimatedTimeRemainingToSend\n");
            values.append(CPText.getElapsedTimeString(getRemainingMillis())).append("\n");
            names.append("numScheduledFiles\n");
            values.append(this.backupStats.getNumScheduledFiles()).append("\n");
            names.append("numScheduledBytes\n");
            values.append(this.backupStats.getNumScheduledBytes()).append("\n");
            names.append("nextScheduledTime\n");
            values.append(getDate(this.backupStats.getNextScheduledTime())).append("\n");
            names.append("nextBackupTimestamp\n");
            values.append(getDate(this.backupStats.getNextBackupTimestamp())).append("\n");
            names.append("nextBackup\n");
            values.append(getDate(CPRule.getNextBackup(this.backupStats.getStats(), this.license.getLicense()))).append("\n");
            names.append("lastBackupTimestamp\n");
            values.append(getDate(this.backupStats.getLastBackupTimestamp())).append("\n");
            names.append("sendRateInBytesPerSec\n");
            values.append(CPFormatter.getFileSizeString(this.backupStats.getSendRateInBytesPerSec())).append("\n");
            names.append("completedRateInBytesPerSec\n");
            values.append(CPFormatter.getFileSizeString(this.backupStats.getCompletedRateInBytesPerSec())).append("\n");
            // Durations
            names.append("readDuration\n");
            values.append(this.backupStats.getReadDuration()).append("\n");
            names.append("deltaDuration\n");
            values.append(this.backupStats.getDeltaDuration()).append("\n");
            names.append("compressDuration\n");
            values.append(this.backupStats.getCompressDuration()).append("\n");
            names.append("encryptDuration\n");
            values.append(this.backupStats.getEncryptDuration()).append("\n");

            // * SCAN
            names.append("\n").append("SCAN\n");
            values.append("\n\n");
            names.append("scanning\n");
            values.append(this.scanStats.isScanning()).append("\n");
            names.append("totalFiles\n");
            values.append(this.scanStats.getTotalFiles()).append("\n");
            names.append("totalSize\n");
            values.append(CPFormatter.getFileSizeString(this.scanStats.getScanStats().getTotalSize())).append("\n");
            names.append("lastCompletedScanDate\n");
            values.append(getDate(this.scanStats.getLastCompletedScanDate())).append("\n");
            // Ratio
            names.append("\n");
            values.append("\n");
            names.append("ratio\n");
            // Shows the ratio arithmetic: total minus completed over total, with the computed
            // ratio indented on the next value line.
            values.append(CPFormatter.getFileSizeString(this.scanStats.getTotalSize()))
                    .append(" - ")
                    .append(CPFormatter.getFileSizeString(this.scanStats.getCompletedSize(this.backupStats)))
                    .append(" / ")
                    .append(CPFormatter.getFileSizeString(this.scanStats.getTotalSize()))
                    .append("=\n    ")
                    .append(this.scanStats.getCompletedRatio(this.backupStats))
                    .append("\n");

            if (log.isLoggable(Level.FINEST)) {
                names.append("analyzingTodo\n");
                values.append(this.backupStats.getAnalyzingFileTodo()).append("\n");
                names.append("sendingTodo\n");
                values.append(this.backupStats.getSendingFileTodo()).append("\n");
            }

            SWTUtil.setText(this.detailStatName, names.toString());
            SWTUtil.setText(this.detailStatValue, values.toString());
        }
    }

    /**
     * A timestamp of zero or less is shown as "NA". Otherwise Date's default string form is used.
     */
    private String getDate(long ts) {
        return (ts > 0) ? ("" + new Date(ts)) : "NA";
    }

    /**
     * Debug stats are turned on by logging levels, with no UI setting. Either FINER on the
     * BackupStats logger with non-empty stats, or FINER on the ScanStats logger with scan stats
     * present, is enough.
     */
    private boolean isShowDetailStats() {
        // Only show stats if it's in the log - to aid in debugging
        final Logger backupStatsLogger = Logger.getLogger(BackupStats.class.getName());
        final Logger scanStatsLogger = Logger.getLogger(ScanStats.class.getName());
        return (backupStatsLogger.isLoggable(Level.FINER) && !this.backupStats.isEmpty())
                || (scanStatsLogger.isLoggable(Level.FINER) && this.scanStats.getScanStats() != null);
    }

    /**
     * Converts the estimated seconds to milliseconds. For example, 90.5 s becomes 90500 ms. It
     * returns 0 when the stats are empty or the rate is not valid.
     */
    private long getRemainingMillis() {
        if (!this.backupStats.isEmpty() && CPRule.isRateValid(this.backupStats.getCompletedRateInBytesPerSec())) {
            final double seconds = this.backupStats.getEstimatedTimeRemainingToSend();
            final long millis = (long) (seconds * 1000);
            return millis;
        }
        return 0;
    }

    /*
     * Events
     */

    public void addListener(IListener l) {
        // Registers the listener only for BackupDestinationEvent subclasses, that is, the start
        // and pause/resume events below.
        super.addListener(l, BackupDestinationEvent.class);
    }

    /**
     * Groups the public event types and the listener contract for this row.
     */
    public interface Event {

        /**
         * Carries the computer and the pause flag. True asks to pause a selected destination and
         * false asks to resume.
         */
        public class ControlBackupDestinationEvent extends BackupDestinationEvent {

            private static final long serialVersionUID = -3930136336996700127L;
            private final ComputerModel computer;
            private final boolean pause;

            public ControlBackupDestinationEvent(Object source, ComputerModel computer, boolean pause) {
                super(source);
                this.computer = computer;
                this.pause = pause;
            }

            public ComputerModel getComputer() {
                return this.computer;
            }

            public boolean isPause() {
                return this.pause;
            }
        }

        /**
         * Sent when the start button is clicked for a computer that is not yet a target.
         */
        public class StartUsingEvent extends BackupDestinationEvent {

            private static final long serialVersionUID = -5134975829729737493L;
            private final ComputerModel computer;

            public StartUsingEvent(Object source, ComputerModel computer) {
                super(source);
                this.computer = computer;
            }

            public ComputerModel getComputer() {
                return this.computer;
            }
        }

        /**
         * Implementers receive both user actions from this row.
         */
        public interface Listener {

            public void handleEvent(StartUsingEvent event);

            public void handleEvent(ControlBackupDestinationEvent event);
        }
    }

    /**
     * Private abstract base. Both nested events extend it, and addListener uses it as the event
     * type filter.
     */
    private static abstract class BackupDestinationEvent extends com.renrilin.event.Event {

        private static final long serialVersionUID = -5114648839734041548L;

        public BackupDestinationEvent(Object source) {
            super(source);
        }
    }

    public void handleEvent(SaveDestinationResponseMessage message) {
        // Success re-enables the start button and failure leaves it disabled. modelUpdate enables
        // it again when the button goes from hidden to shown.
        this.use.setEnabled(message.isSuccess());
    }

    /**
     * Standalone demo window with a background image. Each click of its button adds a ProgressBar
     * at 0.75 completion, sized 300 by 10 px. It does not create a BackupDestination.
     */
    public static void main(String[] args) {
        final AppComposite app = AppComposite.createApp();
        final Image bgImage = CPImage.getImage("window_bg");
        app.setBackgroundImage(bgImage);
        final Button b = new Button(app, SWT.PUSH);
        b.setText("Create Progress");
        b.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                final ProgressBar bar = new ProgressBar(app);
                bar.setCompleteRatio(.75f);
                new GridLayoutDataBuilder(bar).size(300, 10);
                app.layout();
            }
        });
        app.setSize(400, 300);
        app.run();
    }

}
