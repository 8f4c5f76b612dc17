/*
 * Displays one restore job as a row with a status icon, a name, the file list, a progress bar,
 * play/pause and remove buttons, a status line and a collapsible detail grid. The constructor
 * builds the widgets, pulls the current state through the three handleModelUpdate overloads, and
 * only then registers this component as an observer of the job, the backup stats and the job's
 * target computer. The dispose listener undoes those registrations and releases the GC. The
 * buttons never control the restore themselves; they send a ControlRestoreEvent carrying the
 * restore id and an action to listeners registered through addListener. While the mouse is over a
 * button, its hint in overridingStatusText replaces the computed status line until the mouse
 * leaves.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.desktop.actions.LaunchFileBrowserAction;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPFormBuilder;
import com.ixlatra.desktop.layout.CPFormLayoutDataBuilder;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPGridLayoutDataBuilder;
import com.ixlatra.desktop.model.BackupStatsModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.RestoreJobModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.FileUtils;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.ControlRestoreMessage;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.event.IListener;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.CustomText;
import com.renrilin.swt.component.ImageButton;
import com.renrilin.swt.component.ProgressBar;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.SWTUtil.TextTrim;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

public class RestoreJobComponent extends AppComposite implements IModelObserver {
    /**
     * Passed to showDetail at the end of the constructor, so every row starts with its detail grid
     * collapsed.
     */
    private static final boolean SHOWALL = false;

    /**
     * Groups the event type that this component sends to its listeners when the user presses the
     * control button or the remove button.
     */
    public interface Event {
        public interface Listener {
            void handleEvent(ControlRestoreEvent e);
        }

        /**
         * Carries the id of the restore job the row shows and the START, STOP or REMOVE action
         * chosen when the button was pressed.
         */
        public class ControlRestoreEvent extends com.renrilin.event.Event {

            private static final long serialVersionUID = -3930136336996700127L;

            private final long restoreId;

            private final ControlRestoreMessage.Action action;

            public ControlRestoreEvent(Object source, long restoreId, ControlRestoreMessage.Action action) {
                super(source);
                this.restoreId = restoreId;
                this.action = action;
            }

            public long getRestoreId() {
                return this.restoreId;
            }

            public ControlRestoreMessage.Action getAction() {
                return this.action;
            }
        }
    }

    private final RestoreJobModel job;

    private final BackupStatsModel backupStats;

    /**
     * Restoring flag that the progress and button skins were last set for, so
     * handleModelUpdate(RestoreJobModel) reskins only when the flag changes; it is null until the
     * first job update.
     */
    private Boolean wasRestoring = null;

    private final CPFormBuilder form;

    private final Label icon;

    private final Label name;

    private final Label files;

    private final ProgressBar progress;

    private final ImageButton controlButton;

    private final Link statusLine;

    private final ImageButton expandButton;

    private final GridFormBuilder detailForm;

    private final Label detailTodoName;

    private final Label detailTodoValue;

    private final Label detailCompletedValue;

    private final CustomText detailDestinationValue;

    private final Label detailRestoreFileName;

    private final CustomText detailRestoreFile;

    private final Label detailErrorName;

    private final Label detailErrorValue;

    /**
     * Used only to measure text widths in getTrimmedName; it is disposed in the dispose listener.
     */
    private final GC gc;

    /**
     * Hover hint set by the buttons' mouse-enter listeners and cleared on mouse-exit; while it has
     * a value, refreshStatusLineText shows it and hides the expand button.
     */
    private String overridingStatusText;

    /**
     * Restore path captured at construction; when it has a value, the status line link opens a
     * file browser on it; otherwise the link tags are stripped from the completed text.
     */
    private final String cmd;

    public RestoreJobComponent(AppComposite parent, RestoreJobModel job, final BackupStatsModel backupStats) {
        super(parent, parent.getId(), SWT.NONE);

        this.gc = new GC(this);

        this.form = new CPFormBuilder(this);
        this.form.layout().compact().margin(0, 2, 0, 0);
        form.setFormLayoutDataBuilder(new CPFormLayoutDataBuilder().spacing(5, 0));

        this.job = job;
        this.backupStats = backupStats;
        this.cmd = job.getRestorePath();

        // Removes this component from the same three models it registers with at the end of the
        // constructor, so the models stop calling a disposed widget.
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                RestoreJobComponent.this.job.removeObserver(RestoreJobComponent.this);
                RestoreJobComponent.this.backupStats.removeObserver(RestoreJobComponent.this);
                RestoreJobComponent.this.job.getTarget().removeObserver(RestoreJobComponent.this);
                gc.dispose();
            }
        });

        this.icon = this.form.createLabel();

        this.name = this.form.createLabel("", SWT.NONE);

        this.files = this.form.createLabel();
        this.files.setFont(CPFont.SMALL);
        this.files.setForeground(CPColor.FADED_TEXT);

        // Trimmed to 137 pixels, the same width given to the name label; the full list becomes the
        // tooltip only when trimming shortened it.
        final String fileList = job.getFileListString();
        final String trimmedFileList = SWTUtil.trim(this, fileList, 137, TextTrim.RIGHT);
        this.files.setText(trimmedFileList);
        if (!fileList.equals(trimmedFileList)) {
            this.files.setToolTipText(fileList);
        } else {
            this.files.setToolTipText(null);
        }

        this.progress = this.form.createProgress();

        this.controlButton = this.form.createImageButton("button_play");
        // The hint is chosen at hover time, "pause" while restoring and "start" otherwise; a full
        // relayout follows because the status text width changes.
        this.controlButton.addMouseTrackListener(new MouseTrackAdapter() {
            @Override
            public void mouseEnter(MouseEvent event) {
                final String actionString = RestoreJobComponent.this.job.isRestoring() ? "pause" : "start";
                overridingStatusText = form.getString("status." + actionString);
                statusLine.setText(overridingStatusText);
                expandButton.setVisible(false);
                form.getComposite().layout(true, true);
            }

            @Override
            public void mouseExit(MouseEvent event) {
                overridingStatusText = null;
                refreshStatusLineText();
                form.getComposite().layout(true, true);
            }
        });
        this.controlButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // The action is decided at click time from the job state: STOP while restoring,
                // otherwise START.
                ControlRestoreMessage.Action action = RestoreJobComponent.this.job.isRestoring()
                                                                                                ? ControlRestoreMessage.Action.STOP
                                                                                                : ControlRestoreMessage.Action.START;
                Event.ControlRestoreEvent event = new Event.ControlRestoreEvent(RestoreJobComponent.this, getRestoreId(), action);
                sendEvent(event);
            }
        });

        // Always sends REMOVE, whatever state the job is in.
        final ImageButton removeButton = this.form.createImageButton("button_stop");
        removeButton.addMouseTrackListener(new MouseTrackAdapter() {
            @Override
            public void mouseEnter(MouseEvent event) {
                overridingStatusText = form.getString("status.stop");
                statusLine.setText(overridingStatusText);
                expandButton.setVisible(false);
                form.getComposite().layout(true, true);
            }

            @Override
            public void mouseExit(MouseEvent event) {
                overridingStatusText = null;
                refreshStatusLineText();
                form.getComposite().layout(true, true);
            }
        });
        removeButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                Event.ControlRestoreEvent event = new Event.ControlRestoreEvent(RestoreJobComponent.this, getRestoreId(),
                        ControlRestoreMessage.Action.REMOVE);
                sendEvent(event);
            }
        });

        // RestoreJobStatusLayout takes children[0] as the label and children[1] as the button, so
        // statusLine must be created before expandButton.
        final AppComposite status = this.form.createChild();
        status.setLayout(new RestoreJobStatusLayout());

        this.statusLine = new Link(status, SWT.WRAP);
        this.statusLine.setForeground(CPColor.FADED_TEXT);
        this.statusLine.setFont(CPFont.SMALL);
        // The click handler is attached only when there is a restore path to open.
        if (LangUtils.hasValue(cmd)) {
            this.statusLine.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                	ActionManager.run(new LaunchFileBrowserAction(cmd));
                }
            });
        }

        this.expandButton = new ImageButton(status, CPImage.getButtonSkin("button_detailsLess"));
        this.expandButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                toggleDetail();
            }
        });

        // Two-column grid of name/value rows: to do, completed, destination, file being received
        // and errors; refreshDetail hides and fills the rows that depend on state.
        final AppComposite c = this.form.createChild("detail");
        this.detailForm = new CPGridFormBuilder(c);
        this.detailForm.layout().compact().spacing(5, 5).columns(2);
        this.detailForm.setFont(CPFont.SMALL);
        this.detailForm.setColor(CPColor.FADED_TEXT);
        this.detailTodoName = this.detailForm.createLabel();
        this.detailTodoValue = this.detailForm.createLabel();
        this.detailForm.createLabel("completed");
        this.detailCompletedValue = this.detailForm.createLabel();
        this.detailForm.createLabel("destination");

        this.detailDestinationValue = this.detailForm.createCustomText();
        this.detailDestinationValue.setTrim(TextTrim.MIDDLE);

        // With no restore path, the destination shows the localized "original location" text taken
        // from RestorePanel's string keys.
        if (LangUtils.hasValue(this.job.getRestorePath())) {
            final String path = CPFormatter.getPath(this.job.getRestorePath());
            this.detailDestinationValue.setText(path);
        } else {
            final String originalLocation = CPText.getString(RestorePanel.class.getSimpleName()
                    + ".locationSelection.original");
            this.detailDestinationValue.setText(originalLocation);
        }
        this.detailDestinationValue.setFont(CPFont.SMALL);
        this.detailDestinationValue.setForeground(CPColor.FADED_TEXT);

        this.detailRestoreFileName = this.detailForm.createLabel();
        this.detailRestoreFile = this.detailForm.createCustomText();
        this.detailRestoreFile.setTrim(TextTrim.MIDDLE);

        this.detailErrorName = this.detailForm.createLabel();
        this.detailErrorValue = this.detailForm.createLabel();

        this.detailForm.layout(this.detailDestinationValue).fill(true, false);
        this.detailForm.layout(this.detailRestoreFile).fill(true, false);
        this.detailForm.layout(this.detailErrorValue).fill(true, false);

        // On Macintosh the name's top is attached 6 pixels below the icon's centre; on other
        // systems the offset is 0.
        final int nameTopAdjustment = SystemProperties.isOs(Os.Macintosh) ? 6 : 0;
        // The 137-pixel width matches the pixel budget that getTrimmedName trims the names to.
        this.form.layout(this.name).after(this.icon).top(new FormAttachment(this.icon, nameTopAdjustment, SWT.CENTER))
                .size(137, -1);
        // The progress bar stretches from the name to 5 pixels left of the control button; the
        // remove button sits at the progress bar's right edge, with the control button to its left
        // and centred on it vertically.
        this.form.layout(this.progress).after(this.name).right(new FormAttachment(this.controlButton, -5, SWT.LEFT));
        this.form.layout(removeButton).spacing(2, 0).rightEdge(this.progress);
        this.form.layout(this.controlButton).spacing(2, 0)
                .right(new FormAttachment(removeButton, -5, SWT.LEFT))
                .top(new FormAttachment(removeButton, 0, SWT.CENTER));
        // The status area sits under the progress bar and the detail grid under the status area,
        // and the detail grid reaches the bottom edge, so hiding it shrinks the row.
        this.form.layout(status).spacing(0, 2).below(this.progress).rightEdge();
        this.form.layout(this.files).spacing(0, 2).below(this.name);
        this.form.layout(this.detailForm.getComposite()).spacing(0, 5).below(status).rightEdge().bottomEdge();

        new CPGridLayoutDataBuilder(this.detailTodoName).align(SWT.DEFAULT, SWT.TOP);
        new CPGridLayoutDataBuilder(this.detailTodoValue).fill(true, false);
        new CPGridLayoutDataBuilder(this.detailRestoreFileName).align(SWT.DEFAULT, SWT.TOP);
        new CPGridLayoutDataBuilder(this.detailRestoreFile).fill(true, false);

        showDetail(SHOWALL);

        // Syncs the widgets with the current state of the target, the job and the stats before
        // subscribing to later changes.
        handleModelUpdate(this.job.getTarget());
        handleModelUpdate(this.job);
        handleModelUpdate(this.backupStats);
        this.job.addObserver(this);
        this.backupStats.addObserver(this);
        this.job.getTarget().addObserver(this);
    }

    /**
     * Flips the detail grid's current visibility, redraws the expand button to show its new skin,
     * and lays out the parent because the row height changes.
     */
    private void toggleDetail() {
        showDetail(!this.detailForm.getComposite().isVisible());
        this.expandButton.redraw();
        this.form.getComposite().layoutParent();
    }

    /**
     * Refreshes the contents when showing, since refreshDetail does nothing while the grid is
     * hidden.
     */
    private void showDetail(boolean show) {
        this.form.layout(this.detailForm.getComposite()).include(show);
        if (show) {
            this.expandButton.setSkin(CPImage.getButtonSkin("button_detailsMore"));
            refreshDetail();
        } else {
            this.expandButton.setSkin(CPImage.getButtonSkin("button_detailsLess"));
        }
    }

    /**
     * Name of the image currently on the icon, so refreshIcon sets a new image only when the
     * choice changes.
     */
    private String iconName;

    /**
     * Also treats the literal text "null", in any letter case, as having no value.
     */
    private boolean hasValue(String str) {
        if (LangUtils.hasValue(str) && (!"null".equalsIgnoreCase(str))) {
            return true;
        }
        return false;
    }

    /**
     * Priority order: a completed job gets the complete icon even if disconnected, then a
     * connected target gets green, and anything else gets gray.
     */
    private void refreshIcon() {
        String lIconName = null;
        if (this.job.isCompleted()) {
            lIconName = "computer_dot_green_complete";
        } else if (this.job.getTarget().isConnected()) {
            lIconName = "computer_dot_green";
        } else {
            lIconName = "computer_dot_gray";
        }
        if (!lIconName.equals(this.iconName)) {
            this.icon.setImage(CPImage.getImage(lIconName));
            this.iconName = lIconName;
        }
    }

    /**
     * Called for target computer changes; the tooltip holds the full name only when the trimmed
     * name differs from it.
     */
    public void handleModelUpdate(ComputerModel model) {
        refreshIcon();
        final String fullName = getFullName();
        final String nameTrimmed = getTrimmedName();
        if (!nameTrimmed.equals(this.name.getText())) {
            this.name.setText(nameTrimmed);
            if (!fullName.equals(nameTrimmed)) {
                this.name.setToolTipText(fullName);
            } else {
                this.name.setToolTipText(null);
            }
        }
    }

    /**
     * When the source is this computer, only the target name fills the "name.thisComputer" text;
     * otherwise the "name" text gets both the target and the source names.
     */
    private String getFullName() {
        final String targetFullName = this.job.getTarget().getDisplayName();
        if (this.job.getSource().isSelf()) {
            return getString("name.thisComputer", targetFullName);
        }
        final String sourceFullName = this.job.getSource().getDisplayName();
        return getString("name", targetFullName, sourceFullName);
    }

    /**
     * Measures the template with its placeholders removed and spends the rest of the 137 pixels on
     * the names: all of it on the target when the source is this computer, otherwise half each. If
     * the narrower name is under its half, the unused part is added to the budget. Example: fixed
     * text of 37 px leaves 100, so 50 each; a 30 px target and a 90 px source give 50 + 20 = 70,
     * so the target fits whole and the source is trimmed to 70, using all 100.
     */
    private String getTrimmedName() {
        final String targetFullName = this.job.getTarget().getDisplayName();
        final String labelName = this.job.getSource().isSelf() ? "name.thisComputer" : "name";
        int fromWidthInPixels = 0;
        String sourceTrimmed = null;
        // The pattern removes single-digit placeholders such as {0} and {1}, so only the fixed
        // words are measured.
        final String from = getString(labelName).replaceAll("\\{\\d\\}", "");
        fromWidthInPixels = this.gc.textExtent(from).x;
        if (this.job.getSource().isSelf()) {
            int nameWidthInPixels = 137 - fromWidthInPixels;
            final String targetTrimmed = SWTUtil.trim(this, targetFullName, nameWidthInPixels, TextTrim.RIGHT);
            // sourceTrimmed is still null here and is passed as the second argument.
            return getString(labelName, targetTrimmed, sourceTrimmed);
        }
        final String sourceFullName = this.job.getSource().getDisplayName();
        int nameWidthInPixels = (137 - fromWidthInPixels) / 2;
        int targetNameWidth = this.gc.textExtent(targetFullName).x;
        int sourceNameWidth = this.gc.textExtent(sourceFullName).x;
        int smallestName = Math.min(targetNameWidth, sourceNameWidth);
        if (smallestName < nameWidthInPixels) {
            nameWidthInPixels += (nameWidthInPixels - smallestName);
        }
        final String targetTrimmed = SWTUtil.trim(this, targetFullName, nameWidthInPixels, TextTrim.RIGHT);
        sourceTrimmed = SWTUtil.trim(this, sourceFullName, nameWidthInPixels, TextTrim.RIGHT);
        return getString(labelName, targetTrimmed, sourceTrimmed);
    }

    /**
     * Refreshes the control button and status line when the backup stats change.
     */
    public void handleModelUpdate(BackupStatsModel model) {
        // Backup readiness and validation change what isAvailable returns and which not-ready
        // reason the status line shows.
        controlButton.setEnabled(isAvailable());
        refreshStatusLineText();
        layout(true, true);
    }

    /**
     * Update ourself with the given model.
     */
    public void handleModelUpdate(RestoreJobModel model) {
        refreshIcon();

        // The progress ratio is set only when it differs from what the bar already shows.
        final double ratio = this.job.getCompletionRatio();
        final double currentRatio = this.progress.getCompleteRatio();
        if (ratio != currentRatio) {
            this.progress.setCompleteRatio(ratio);
        }

        // Progress and button skins change only when the restoring state changes, and the
        // availability of the control button is checked again at the same time.
        if (!LangUtils.equals(this.wasRestoring, this.job.isRestoring())) {
            String progressSking = "progress_inactive";
            String buttonSkin = "button_play";
            if (this.job.isRestoring()) {
                progressSking = "progress_active";
                buttonSkin = "button_pause";
            }

            this.progress.setSkin(CPImage.getProgressSkin(progressSking));
            this.controlButton.setSkin(CPImage.getButtonSkin(buttonSkin));
            this.controlButton.setEnabled(isAvailable());
            this.wasRestoring = this.job.isRestoring();
        }

        refreshStatusLineText();

        // Does nothing while the detail grid is collapsed.
        refreshDetail();

        this.form.getComposite().layoutParent();
    }

    /**
     * A running restore can always be paused, even when disconnected or not ready; starting needs
     * a job that is not completed, a connected target, a ready backup and no validation in
     * progress.
     */
    private boolean isAvailable() {
        if (this.job.isRestoring())
            return true;
        if (this.job.isCompleted())
            return false;
        if (!this.job.getTarget().isConnected())
            return false;
        if (!this.backupStats.isBackupReady())
            return false;
        if (this.backupStats.isValidating())
            return false;
        return true;
    }

    /**
     * Picks the text in priority order: the hover hint, then completed, then backup not ready with
     * a known code, then stopped, then remaining time when the receive rate is valid, and
     * otherwise plain running.
     */
    private void refreshStatusLineText() {
        final RestoreStats stats = this.job.getStats();
        String statusLineText = "";

        // The hover hint wins and leaves the expand button hidden; every other case makes it
        // visible again.
        if (LangUtils.hasValue(this.overridingStatusText)) {
            this.statusLine.setText(this.overridingStatusText);
            this.expandButton.setVisible(false);
            return;
        }
        this.expandButton.setVisible(true);
        this.statusLine.setForeground(CPColor.FADED_TEXT);
        if (this.job.isCompleted()) {
            final Long completedTime = this.job.getCompletedTimeInMillis();
            // With no completion time, the "status.complete" key is used and the date argument is
            // null.
            final String dateTime = completedTime != null ? CPFormatter.formatDateTime(new Date(completedTime)) : null;
            final boolean exists = LangUtils.hasValue(this.job.getRestorePath());
            final String restorePath = exists
                                            ? FileUtils.getAbbreviatedPath(this.job.getRestorePath())
                                            : CPText.getString(RestorePanel.class.getSimpleName()
                                                    + ".locationSelection.original");
            final String name = (completedTime != null) ? "status.completeAt" : "status.complete";
            statusLineText = form.getString(name, restorePath, dateTime);

            // Without a restore path no link handler exists, so the anchor tags are removed so the
            // text is not shown as a link.
            if (!LangUtils.hasValue(this.cmd)) {
                statusLineText = statusLineText.replaceAll("<a>", "");
                statusLineText = statusLineText.replaceAll("</a>", "");
            }
        } else if (!this.backupStats.isBackupReady() && this.backupStats.getBackupNotReadyCode() != null) {
            final BackupNotReadyCode nrc = this.backupStats.getBackupNotReadyCode();
            // The reason key is "status." + "BackupNotReadyCode." + the code's toString(), which
            // is then inserted into the not-ready text.
            final String why = form.getString("status." + BackupNotReadyCode.class.getSimpleName() + "."
                    + nrc.toString());
            statusLineText = form.getString("status.notReady", why);
        } else if (!this.job.isRestoring()) {
            statusLineText = form.getString("status.stopped");
        } else if (CPRule.isRateValid(stats.getReceiveRateInBytesPerSec())) {
            // The estimate is in seconds and is turned into milliseconds: 90.5 s becomes 90500 ms.
            final long remainingMillis = (long) (stats.getEstimatedTimeRemainingToReceive() * 1000);
            final String remaining = CPText.getElapsedTimeString(remainingMillis);
            statusLineText = form.getString("status.remaining", new Object[] { remaining });
        } else {
            statusLineText = form.getString("status.running");
        }

        this.statusLine.setText(statusLineText);
    }

    /**
     * Returns early while the grid is collapsed; the to-do rows are hidden once the job is
     * completed, and the receiving and error rows appear only while it is restoring.
     */
    private void refreshDetail() {
        final RestoreStats stats = this.job.getStats();
        if (!this.detailForm.getComposite().isVisible()) {
            return;
        }

        final boolean restoring = this.job.isRestoring();

        this.detailForm.layout(this.detailTodoName).include(!this.job.isCompleted());
        this.detailForm.layout(this.detailTodoValue).include(!this.job.isCompleted());
        {
            final String detailTodoNameString = this.detailForm.getString("todo");
            // Clamped at zero: with 10 files to restore and 12 reported restored, the row shows 0
            // files rather than -2.
            final long todoFiles = Math.max(0, this.job.getNumFilesToRestore() - this.job.getNumFilesRestored());
            final String todoFilesString = CPText.getPlural("file", todoFiles).toLowerCase();
            final long todoSize = Math.max(0, this.job.getNumBytesToRestore() - this.job.getNumBytesRestored());
            final String todoSizeString = Formatter.getFileSizeString(todoSize);
            final String detailTodoValueString = this.detailForm.getString("backupSize", todoFilesString, todoSizeString);

            this.detailTodoName.setText(detailTodoNameString);
            this.detailTodoValue.setText(detailTodoValueString);
        }

        {
            final long completedFiles = this.job.getNumFilesRestored();
            final String completedFilesString = CPText.getPlural("file", completedFiles).toLowerCase();
            final long completedSize = this.job.getNumBytesRestored();
            final String completedSizeString = Formatter.getFileSizeString(completedSize);
            String detailCompletedValueString;

            // The transfer rate, formatted as bits, is added only while restoring with a valid
            // receive rate; otherwise just the count and size are shown.
            if (restoring && CPRule.isRateValid(stats.getReceiveRateInBytesPerSec())) {
                final String rate = CPFormatter.getFileSizeStringAsBits(stats.getReceiveRateInBytesPerSec());
                detailCompletedValueString = this.detailForm.getString("backupSize.active", completedFilesString,
                        completedSizeString, rate);
            } else {
                detailCompletedValueString = this.detailForm.getString("backupSize", completedFilesString,
                        completedSizeString);
            }

            this.detailCompletedValue.setText(detailCompletedValueString);
        }

        {
            // The current file stays empty when the stats have none, and its percentage is
            // appended only when its completion ratio is above zero.
            this.detailForm.layout(this.detailRestoreFileName).include(restoring);
            this.detailForm.layout(this.detailRestoreFile).include(restoring);

            if (restoring) {
                final String detailRestoreFileNameString = this.detailForm.getString("receiving");
                String detailRestoreFileValueString = "";

                if (stats.getCurrentFile() != null) {
                    detailRestoreFileValueString = CPFormatter.getPath(stats.getCurrentFile());
                    if ((stats.getCurrentFileCompletionRatio()) > 0) {
                        detailRestoreFileValueString += " (" + CPFormatter.getPercent(stats.getCurrentFileCompletionRatio())
                                + ")";
                    }
                }

                this.detailRestoreFileName.setText(detailRestoreFileNameString);
                this.detailRestoreFile.setText(detailRestoreFileValueString);
            }
        }

        {
            // The error row shows only while restoring and with at least one problem counted.
            final boolean showErrors = restoring && (stats.getProblemCount() > 0);
            this.detailForm.layout(this.detailErrorName).include(showErrors);
            this.detailForm.layout(this.detailErrorValue).include(showErrors);

            if (showErrors) {
                final long errorFiles = stats.getProblemCount();
                final String detailErrorNameString = this.detailForm.getString("errors");
                final String errorFilesString = CPText.getPlural("file", errorFiles).toLowerCase();
                final String detailErrorValueString = this.detailForm.getString("errors.value", errorFilesString);

                this.detailErrorName.setText(detailErrorNameString);
                this.detailErrorValue.setText(detailErrorValueString);
            }
        }

        layout(true, true);
    }

    public long getRestoreId() {
        return this.job.getId();
    }

    /**
     * Registers the listener only for ControlRestoreEvent, the one event type this component
     * sends.
     */
    public void addListener(IListener l) {
        addListener(l, Event.ControlRestoreEvent.class);
    }

}
