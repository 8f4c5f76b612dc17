/*
 * A single row widget that shows one computer's backup state: a status icon, a linked name, a
 * progress bar, a status line and a collapsible detail grid. It observes five models: the
 * computer, the user, the system, the config and this source's backup stats. Each
 * handleModelUpdate overload refreshes only the widgets that depend on that model. The constructor
 * registers as an observer, builds the widgets, then calls refresh and layoutControls, and a
 * dispose listener unregisters from all five models. Detail values are computed only while the
 * grid is shown, so opening it forces a stats update.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.common.config.RunWindow;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.desktop.actions.ShowBackupSourceAction;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPFormBuilder;
import com.ixlatra.desktop.layout.CPFormLayoutDataBuilder;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPGridLayoutDataBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.BackupStatsModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.SystemModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.service.CPText;
import com.ixlatra.service.text.ArchiveMaintenanceStatus;
import com.ixlatra.service.text.OutOfSpaceReason;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.ImageButton;
import com.renrilin.swt.component.ProgressBar;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Time;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

public class BackupSourceLine extends AppComposite implements IModelObserver {

    private static final Logger log = Logger.getLogger(BackupSourceLine.class.getName());

    private final BackupSourcesMenu menu;
    private final ComputerModel computer;
    private final UserModel user;
    private final ConfigModel config;
    private final SystemModel system;
    private final BackupStatsModel backupStats;

    /**
     * Mirrors whether the detail grid is included in the layout; stats updates stop before the
     * detail section while this is false.
     */
    private boolean showingDetail;
    /**
     * Boxed so that null means no progress skin has been applied yet, which forces the first stats
     * update to set one.
     */
    private Boolean backingUp;
    /**
     * Name of the image currently on the icon, so setImage runs only when the chosen name differs.
     */
    private String iconName;

    private final AppComposite parentPanel;
    private final CPFormBuilder form;
    private final Label icon;
    private final Link name;
    private final ProgressBar progress;
    private final Label statusLine;
    // details
    private final ImageButton expandButton;
    private final CPGridFormBuilder detailForm;
    private final Label detailTodoName;
    private final Label detailTodoValue;
    private final Label detailCompletedName;
    private final Label detailCompletedValue;
    private final Label detailUsedName;
    private final Label detailUsedValue;

    public BackupSourceLine(GridFormBuilder parentForm, AppComposite panel, ComputerModel computer, UserModel user, AppModel app) {
        super(parentForm.getComposite(), parentForm.getComposite().getId(), parentForm.getComposite().getStyle());
        // Captured because inside the anonymous dispose listener `this` would refer to the
        // listener, not the row.
        BackupSourceLine self = this;
        this.computer = computer;
        this.computer.addObserver(this);
        this.user = user;
        this.user.addObserver(this);
        this.system = app.getSystem();
        this.system.addObserver(this);
        this.config = app.getConfigModel();
        this.config.addObserver(this);
        // Per-source stats are looked up from the application-wide stats by the computer's GUID.
        this.backupStats = app.getBackupStats().getSourceBackupStats(this.computer.getGuid());
        this.backupStats.addObserver(this);
        this.parentPanel = panel;

        menu = new BackupSourcesMenu(getShell());
        setMenu(menu.getMenu());

        // top line
        form = new CPFormBuilder(this);
        icon = form.createLabel();
        // A double-click reruns layoutControls, which also collapses the detail grid through
        // showDetail(false).
        icon.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDoubleClick(MouseEvent e) {
                layoutControls();
            }
        });
        name = form.createLink();
        name.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetDefaultSelected(final SelectionEvent e) {
            }

            @Override
            public void widgetSelected(final SelectionEvent e) {
                // Clicking the linked name runs the show-source action for this computer's GUID.
                ActionManager.run(new ShowBackupSourceAction(computer.getGuid()));
            }
        });
        progress = form.createProgress();
        statusLine = form.createLabel();
        statusLine.setForeground(CPColor.FADED_TEXT);
        statusLine.setFont(CPFont.SMALL);
        // Starts with the "less" skin, which matches the collapsed state that layoutControls sets.
        expandButton = form.createImageButton("button_detailsLess"); //$NON-NLS-1$
        expandButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                toggleDetail();
            }
        });
        // more detail
        final AppComposite c = form.createChild("detail"); //$NON-NLS-1$
        detailForm = new CPGridFormBuilder(c);
        detailForm.setFont(CPFont.SMALL);
        detailForm.setColor(CPColor.FADED_TEXT);
        detailTodoName = detailForm.createLabel("todo"); //$NON-NLS-1$
        detailTodoValue = detailForm.createLabel();
        detailCompletedName = detailForm.createLabel("completed"); //$NON-NLS-1$
        detailCompletedValue = detailForm.createLabel();
        detailUsedName = detailForm.createLabel("used"); //$NON-NLS-1$
        detailUsedValue = detailForm.createLabel();

        // Unregistering from every model it was added to keeps disposed widgets out of later
        // notifications.
        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(final DisposeEvent e) {
                self.backupStats.removeObserver(self);
                self.computer.removeObserver(self);
                self.user.removeObserver(self);
                self.config.removeObserver(self);
                self.system.removeObserver(self);
            }
        });

        // populate initial
        refresh();

        layoutControls();
    }

    /**
     * Reapplies all form attachments and grid data, and always ends with the details collapsed.
     */
    public void layoutControls() {
        form.layout().compact().margin(0, 2, 0, 0);
        form.setFormLayoutDataBuilder(new CPFormLayoutDataBuilder().spacing(5, 0));
        detailForm.layout().compact().spacing(5, 5).columns(2);

        // The name is fixed at 137 pixels wide, the same width refreshName trims the text to.
        form.layout(name).after(icon).top(new FormAttachment(icon, -16)).size(137, -1);
        form.layout(progress).after(name).rightEdge();
        form.layout(statusLine).spacing(0, 2).below(progress);
        form.layout(expandButton).spacing(2, 0).after(statusLine);

        // The detail grid sits below the status line and stretches to the right and bottom edges;
        // whether it takes space is toggled by include in showDetail.
        form.layout(detailForm.getComposite()).spacing(0, 5).below(statusLine).rightEdge().bottomEdge();
        showDetail(false);
        // detail rows are aligned to the top of their cells
        new CPGridLayoutDataBuilder(detailTodoName).align(SWT.DEFAULT, SWT.TOP);
        new CPGridLayoutDataBuilder(detailTodoValue).fill(true, false).align(SWT.DEFAULT, SWT.TOP);
        new CPGridLayoutDataBuilder(detailCompletedName).align(SWT.DEFAULT, SWT.TOP);
        new CPGridLayoutDataBuilder(detailCompletedValue).fill(true, true).align(SWT.DEFAULT, SWT.TOP);
        new CPGridLayoutDataBuilder(detailUsedName).align(SWT.DEFAULT, SWT.TOP);
        new CPGridLayoutDataBuilder(detailUsedValue).fill(true, true).align(SWT.DEFAULT, SWT.TOP);
    }

    /**
     * With panel true the parent panel is relaid out as well, so a change in row height moves the
     * neighbouring rows.
     */
    public void layoutView(final boolean panel) {
        super.layout(true, true);
        if (panel) {
            parentPanel.layout(true, true);
        }
    }

    /**
     * Completed bytes are scanned minus remaining, clamped at zero, and the ratio to scanned must
     * be exactly 1.0. For example, 1000 scanned with 0 remaining gives 1.0 and counts as complete;
     * 1 remaining gives 0.999 and does not. Scanning or backing up also rules out complete.
     */
    private boolean isComplete() {
        final long numBytesScanned = backupStats.getNumBytesScanned();
        final long numRemainingBytes = backupStats.getNumRemainingSourceBytesAdjustedWithTodo();
        final long size = numBytesScanned - numRemainingBytes;
        final long completedSize = Math.max(size, 0);
        final double ratio = MathUtils.getRatio(completedSize, backupStats.getNumBytesScanned());
        final boolean complete = !backupStats.isScanning() && !backupStats.isBackingUp() && ratio == 1.0;
        return complete;
    }

    public UserModel getUser() {
        return user;
    }

    protected void toggleDetail() {
        // Reads the composite's visibility rather than the showingDetail field to decide the new
        // state.
        showDetail(!detailForm.getComposite().isVisible());
    }

    /**
     * If the details were hidden before, the stats update runs after showingDetail is set, so
     * opening the grid fills it with current values. It also runs on hidden-to-hidden calls, where
     * it refreshes only the top line.
     */
    private void showDetail(final boolean show) {
        final boolean prevShow = showingDetail;
        showingDetail = show;
        form.layout(detailForm.getComposite()).include(show);
        if (show) {
            expandButton.setSkin(CPImage.getButtonSkin("button_detailsMore")); //$NON-NLS-1$
        } else {
            expandButton.setSkin(CPImage.getButtonSkin("button_detailsLess")); //$NON-NLS-1$
        }

        // the detail values are not updated while hidden, so refresh them when they were hidden before
        if (!prevShow) {
            handleModelUpdate(backupStats);
        }

        layoutView(true);
    }

    @Override
    public void handleModelUpdate(final UserModel model) {
        refreshName();

        layoutView(true);
    }

    @Override
    public void handleModelUpdate(final ComputerModel cm) {
        refreshName();
        refreshIcon();

        layoutView(true);
    }

    private void refreshName() {
        final String longName = computer.getDisplayName();
        // Trimmed from the right to the 137-pixel width given to the name in layoutControls, then
        // wrapped so the Link renders it as a hyperlink.
        String trimmedName = SWTUtil.trim(this, longName, 137, SWTUtil.TextTrim.RIGHT);
        trimmedName = SWTUtil.link(trimmedName);
        SWTUtil.setText(name, trimmedName);
    }

    @Override
    public void handleModelUpdate(final BackupStatsModel model) {
        // Collects whether any widget actually changed, so layout runs only when needed;
        // refreshStatusLineText and refreshIcon each report their own change.
        boolean changed = false;
        final long size = model.getNumBytesScanned() - model.getNumRemainingSourceBytesAdjustedWithTodo();
        // Clamped because remaining can exceed scanned. For example, 5 GB scanned and 2 GB
        // remaining gives 3 GB completed, while 1 GB scanned and 2 GB remaining gives 0.
        final long completedSize = Math.max(size, 0);

        changed |= refreshStatusLineText();
        changed |= refreshIcon();

        // The progress skin switches between active and inactive only when the backing-up flag
        // flips, or on the first update.
        if (backingUp == null || model.isBackingUp() != backingUp) {
            backingUp = model.isBackingUp();
            String progressStyle = "progress_inactive"; //$NON-NLS-1$
            if (model.isBackingUp()) {
                progressStyle = "progress_active"; //$NON-NLS-1$
            }
            progress.setSkin(CPImage.getProgressSkin(progressStyle));
            changed = true;
        }
        // While scanning the bar is indeterminate and the ratio is left untouched.
        changed |= progress.setIndeterminate(model.isScanning());
        if (!model.isScanning()) {
            // Capped at 1.0 because a negative remaining count makes completed exceed scanned: 100
            // scanned with -20 remaining gives 120 completed and a ratio of 1.2, shown as 1.0.
            final double r = Math.min(MathUtils.getRatio(completedSize, model.getNumBytesScanned()), 1.0);
            changed |= progress.setCompleteRatio(r);
        }

        // While collapsed, only this row is relaid out, and the detail labels keep their old text
        // until showDetail refreshes them.
        if (!showingDetail) {
            if (changed) {
                layoutView(false);
            }
            return;
        }

        // details

        // LINE 1
        final boolean showLineOne = !model.isScanning();
        detailForm.layout(detailTodoName).include(showLineOne);
        detailForm.layout(detailTodoValue).include(showLineOne);
        if (showLineOne) {
            final String todoFilesString = CPText.getPlural("file", model.getNumRemainingFilesToBackup()).toLowerCase();
            final String todoSizeString = CPFormatter.getFileSizeString(model.getNumRemainingSourceBytesAdjustedWithTodo());
            // The "backupSize" pattern combines the pluralised remaining file count with the
            // formatted remaining byte size.
            final String line1Value = detailForm.getString("backupSize", new Object[] { todoFilesString, todoSizeString });
            changed |= SWTUtil.setText(detailTodoValue, line1Value);
        }

        // LINE 2
        final boolean showLineTwo = !model.isScanning();
        detailForm.layout(detailCompletedName).include(showLineTwo);
        detailForm.layout(detailCompletedValue).include(showLineTwo);
        if (showLineTwo) {
            // Completed files are scanned files minus files still to back up, clamped at zero like
            // the byte count.
            final long files = model.getNumFilesScanned() - model.getNumRemainingFilesToBackup();
            final long completedFiles = Math.max(files, 0);
            final String completedFilesString = CPText.getPlural("file", completedFiles).toLowerCase();
            final String completedSizeString = CPFormatter.getFileSizeString(completedSize);
            String line2Value = "";
            if (model.isBackingUp()) {
                // The rate is shown only in the active form of the line, formatted as bits through
                // getFileSizeStringAsBits.
                double completedRateInBytesPerSec = model.isBackingUp() ? model.getCompletedRateInBytesPerSec() : 0;
                final String rateString = CPFormatter.getFileSizeStringAsBits(completedRateInBytesPerSec);
                line2Value = detailForm.getString("backupSize.active", new Object[] { completedFilesString, completedSizeString, rateString });
            } else {
                line2Value = detailForm.getString("backupSize", new Object[] { completedFilesString, completedSizeString });
            }

            changed |= SWTUtil.setText(detailCompletedValue, line2Value);
        }

        // LINE 3
        final long used = model.getManifestSize();
        final String usedText = CPFormatter.getFileSizeString(used);
        changed |= SWTUtil.setText(detailUsedValue, usedText);

        if (changed) {
            // The parent panel is relaid out too, because included or excluded detail rows change
            // the row's height.
            layoutView(true);
        }
    }

    /**
     * Config changes can alter the run-window time in the not-ready text, so only the status line
     * is rebuilt, without relayout.
     */
    @Override
    public void handleModelUpdate(final ConfigModel model) {
        refreshStatusLineText();
    }

    /**
     * System changes drive the paused status, which is built from the remaining resume time.
     */
    @Override
    public void handleModelUpdate(final SystemModel sys) {
        refreshStatusLineText();
    }

    /**
     * Order matters only in that the name, the icon and then the stats-driven widgets are each
     * filled from current model values.
     */
    private void refresh() {
        handleModelUpdate(user);
        handleModelUpdate(computer);
        handleModelUpdate(backupStats);
    }

    /**
     * Connected sources show green when complete, red when out of space and plain green otherwise;
     * disconnected sources show gray. Returns true if the image or the tooltip changed.
     */
    private boolean refreshIcon() {
        boolean changed = false;

        final BackupStatsModel bs = backupStats;

        String ico = "computer_dot_gray"; //$NON-NLS-1$
        if (computer.isConnected()) {
            if (isComplete()) {
                ico = "computer_dot_green_complete"; //$NON-NLS-1$
            } else if (bs.isOutOfSpace()) {
                ico = "computer_dot_red"; //$NON-NLS-1$
            } else {
                ico = "computer_dot_green"; //$NON-NLS-1$
            }
        } else {
            ico = "computer_dot_gray"; //$NON-NLS-1$
        }
        if (!LangUtils.equals(iconName, ico)) {
            icon.setImage(CPImage.getImage(ico));
            iconName = ico;
            changed |= true;
        }
        String iconTooltip = null;
        if (computer.isConnected()) {
            // The connected tooltip includes the time elapsed since the connection started, so it
            // changes whenever the formatted duration does.
            final String duration = CPText.getElapsedTimeString(Time.getNowInMillis() - computer.getConnectedTimeInMillis(), true);
            iconTooltip = getString("icon.connected", duration);
        } else {
            iconTooltip = getString("icon.disconnected");
        }
        if (LangUtils.hasValue(iconTooltip) && !LangUtils.equals(icon.getToolTipText(), iconTooltip)) {
            icon.setToolTipText(iconTooltip);
            changed |= true;
        }
        return changed;
    }

    /**
     * Picks the first matching state in priority order: backing up, out of space, maintaining,
     * system paused, connected (complete, not ready or idle), then offline. Returns whether the
     * label text changed.
     */
    private boolean refreshStatusLineText() {

        final BackupStatsModel bs = backupStats;
        final long systemResumeTimeDiff = system.getRemainingSystemResumeInMillis();
        // Zero when there is no last-backup timestamp, which suppresses the last-backup suffix
        // further down.
        final long lastBackupTimeDiff = bs.getLastBackupTimestamp() > 0 ? Time.getNowInMillis() - bs.getLastBackupTimestamp() : 0;
        boolean showLastBackup = false;
        // status
        String statusLineText = "";
        if (bs.isBackingUp()) {
            statusLine.setForeground(CPColor.FADED_TEXT);
            double completedRateInBytesPerSec = bs.isBackingUp() ? bs.getCompletedRateInBytesPerSec() : 0;
            // A time-remaining estimate is shown only when the rate passes CPRule.isRateValid and
            // scanning has finished; otherwise the generic running text is shown.
            if (CPRule.isRateValid(completedRateInBytesPerSec) && !bs.isScanning()) {

                // remaining
                final double seconds = MathUtils.getDuration(bs.getNumRemainingSourceBytesAdjustedWithTodo(), completedRateInBytesPerSec);
                // The duration in seconds is scaled to milliseconds for formatting; for example,
                // 90.5 s becomes 90500 ms.
                final long millis = (long) (seconds * 1000);
                final String remaining = CPText.getElapsedTimeString(millis);
                statusLineText = getString("status.remaining", remaining);

            } else {
                statusLineText = getString("status.running");
            }
        } else if (bs.isOutOfSpace()) {
            statusLine.setForeground(CPColor.SEVERE_RED);
            final String reasonText = OutOfSpaceReason.getReasonText(backupStats.getOutOfSpace());
            statusLineText = form.getString("status.outofspace", reasonText);
        } else if (bs.isMaintaining()) {
            statusLine.setForeground(CPColor.FADED_TEXT);
            statusLineText = form.getString("status.maintaining");

            // Enhance the status by noting what type of maintenance is running
            final ArchiveMaintenanceStats maintStats = backupStats.getArchiveMaintenanceStats();
            final String maintStatus = ArchiveMaintenanceStatus.getStatusLine(maintStats);
            if (LangUtils.hasValue(maintStatus)) {
                statusLineText = maintStatus;
            }
        } else if (systemResumeTimeDiff > 0) {
            statusLine.setForeground(CPColor.FADED_TEXT);
            // paused
            final String duration = CPText.getElapsedTimeString(systemResumeTimeDiff);
            statusLineText = form.getString("status.systemPaused", duration);
        } else if (computer.isConnected()) {
            if (isComplete()) {
                statusLineText = form.getString("status.complete");
            } else if (bs.getBackupNotReadyCode() != null) {
                String timeValue = null;
                // For DISABLED, the run window's start time is read as "HH:mm" and reformatted as
                // a locale short time. If parsing fails, the warning is logged and the raw string
                // is kept.
                if (bs.getBackupNotReadyCode() == BackupNotReadyCode.DISABLED) {
                    final RunWindow window = config.getConfig().serviceBackup.backupRunWindow.getValue();
                    timeValue = window.getStartTimeOfDay();
                    final Date d;
                    try {
                        d = Time.parseDateFromString("HH:mm", timeValue);
                        final DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
                        timeValue = df.format(d);
                    } catch (final ParseException e) {
                        log.log(Level.WARNING, e.getMessage(), e);
                    }
                }
                // The message key is built from the enum's simple name and the code, for example
                // "status.BackupNotReadyCode.DISABLED". timeValue stays null for the other codes.
                final String why = form.getString("status." + BackupNotReadyCode.class.getSimpleName() + "." + bs.getBackupNotReadyCode().toString(), timeValue);
                statusLineText = form.getString("status.notReady", why);
            } else {
                // Only the idle-connected and offline states get the last-backup suffix.
                showLastBackup = true;
                // non backup
                statusLineText = form.getString("status.idle.connected");
            }
            statusLine.setForeground(CPColor.FADED_TEXT);
        } else {
            // offline
            statusLine.setForeground(CPColor.FADED_TEXT);
            showLastBackup = true;
            statusLineText = form.getString("status.idle.offline");
        }

        if (showLastBackup && lastBackupTimeDiff > 0) {
            final String duration = CPText.getElapsedTimeString(lastBackupTimeDiff);
            // Wraps the chosen status text together with the time elapsed since the last backup.
            statusLineText = form.getString("status.lastBackup", statusLineText, duration);
        }

        final boolean changed = SWTUtil.setText(statusLine, statusLineText);
        return changed;
    }

    public ComputerModel getComputer() {
        return computer;
    }
}
