/*
 * Builds the backup settings tab: the file selection, exclusions, change delay, scan interval and
 * time, version limit, deleted-file retention and advanced controls, laid out with a MiG form
 * builder. The tab observes ConfigModel and LicenseModel. License updates show or hide whole
 * control groups, and config updates copy stored values into the widgets, turning milliseconds
 * into minutes or days and disabling locked settings. isModified compares widget values with the
 * current config and stops at the first difference. save calls it first, then writes only unlocked
 * or enabled values into the config from the submit event. revert reloads both models in
 * license-then-config order.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.config.ServiceBackupConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.desktop.actions.LaunchBrowserAction;
import com.ixlatra.desktop.actions.ShowSettingsBackupSelectionDialogAction;
import com.ixlatra.desktop.form.ConfigFormFieldButtonGroup;
import com.ixlatra.desktop.layout.CPMigFormBuilder;
import com.ixlatra.desktop.layout.CPMigLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.view.MainWindow;
import com.renrilin.backup.BackupConfig;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.form.ConfigFormFieldTextInteger;
import com.renrilin.swt.form.converter.DisplayDaysNotMinutes;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.Calendar;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class SettingsBackupTab extends AppComposite implements ISettingsTab {
    private static final Logger log = Logger.getLogger(SettingsBackupTab.class.getName());

    /**
     * Named groups let handleModelUpdate(LicenseModel) hide or show related controls in one call;
     * MAIN is only used as a sizeGroupY key so the narrow text inputs share a height.
     */
    private static enum ControlGroup {
        MAIN, BACKUP, VERSION, ADVANCED
    }

    private final CPMigFormBuilder form;
    private final Label fileSelectionLabel;
    private final Button fileSelectionButton;
    private final Label exclusionsLabel;
    private final Button exclusionsButton;
    private final Text changedFileDelayText;
    private final Label changedFileDelayMinutesLabel;
    private final Link changedFileDelayProLink;
    private final Text fileScanInterval;
    private final DateTime fileScanTime;
    private final Button versionsLimitedButton;
    private final Button versionsUnlimitedButton;
    /**
     * Binds the unlimited/limited radio pair to the unlimitedVersions setting; a true value
     * disables the max-versions text.
     */
    private final ConfigFormFieldButtonGroup versionsUnlimitedField;
    /**
     * Wraps the max-versions text so it reads from and writes to the maxVersions setting, with
     * lock state.
     */
    private final ConfigFormFieldTextInteger versionsField;
    private final Label versionsLimitedLabel;
    private final Label versionsUnlimitedLabel;
    private final Link versionsProFeatureLink;
    private final Button deletedDaysButton;
    private final Button deletedNeverButton;
    /**
     * Same pairing as the versions radios, but bound to keepDeleted, with the never button passed
     * first.
     */
    private final ConfigFormFieldButtonGroup deletedNeverField;
    /**
     * Bound to keepDeletedMinutes through a DisplayDaysNotMinutes converter, shown next to a days
     * label.
     */
    private final ConfigFormFieldTextInteger deletedField;
    private final Label deletedDaysLabel;
    private final Label deletedNeverLabel;
    private final Label advancedLabel;
    private final Button advancedButton;
    private final Link advancedProFeatureLink;
    private final Label inboundBackupLabel;
    private final Button inboundBackupButton;

    /**
     * Registers as observer before building widgets, then lays out and fills them. Both model
     * callbacks touch fields assigned later in this constructor, so a notification arriving
     * mid-construction would find them null.
     */
    public SettingsBackupTab(final Composite parent, final SettingsPanel listener, final AppModel appModel) {
        super(parent, "Settings.Backup", SWT.NONE);
        final ConfigModel conf = ConfigModel.getInstance();
        conf.addObserver(this);
        LicenseModel.getInstance().addObserver(this);

        form = new CPMigFormBuilder(this, CPMigLayout.createFormInTabs());
        form.layout().fill(false, false).rows("");
        // Form change events go to the settings panel passed in.
        form.addListeners(new FormEvent.Listener[] { listener });

        // Anonymous listeners reach fields through this reference; versionsField and deletedField
        // are assigned after their listeners are attached, which works because listeners only run
        // on later clicks.
        final SettingsBackupTab self = this;
        // Listeners check lock state against this config object, fetched once at construction.
        final ServiceConfig sc = conf.getConfig();

        fileSelectionLabel = form.createLabel("fileSelection");
        fileSelectionButton = form.createButton("fileSelectionButton");
        fileSelectionButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                ActionManager.run(new ShowSettingsBackupSelectionDialogAction());
            }
        });
        // Membership in BACKUP means these controls disappear when the license is not a source.
        form.layout().addGroupControls(ControlGroup.BACKUP, new Control[] { fileSelectionLabel, fileSelectionButton });

        exclusionsLabel = form.createLabel("exclusions");
        exclusionsButton = form.createButton("button.configure");
        exclusionsButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                final SettingsBackupExclusionsDialog dlg = new SettingsBackupExclusionsDialog(MainWindow.getInstance().getShell());
                dlg.open();
            }
        });
        form.layout().addGroupControls(ControlGroup.BACKUP, new Control[] { exclusionsLabel, exclusionsButton });

        final Label lbl = form.createLabel("changedFileDelay");
        changedFileDelayText = form.createTextInput();
        form.layout(changedFileDelayText).split(2).sizeGroupY(ControlGroup.MAIN).size("45!", null);
        // The 1 to 999 range here matches the bounds checked in validate.
        new TextFilter(changedFileDelayText).setMinNum(1).setMaxNum(999);
        changedFileDelayMinutesLabel = form.createLabel("time.minutes");
        changedFileDelayProLink = form.createLink("proFeature", new Object[0]);
        form.layout(changedFileDelayProLink).span(2);
        changedFileDelayProLink.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                // e.text carries the link's target text, handed to the browser action.
                ActionManager.run(new LaunchBrowserAction(e.text, false));
            }
        });
        form.layout()
                .addGroupControls(ControlGroup.BACKUP,
                        new Control[] { lbl, changedFileDelayText, changedFileDelayMinutesLabel, changedFileDelayProLink });

        final Label lbl1 = form.createLabel("scanFileSystem");
        fileScanInterval = form.createTextInput();
        form.layout(fileScanInterval).split(3).sizeGroupY(ControlGroup.MAIN).size("45!", null);
        // Unlike the delay field, the scan interval has no practical upper limit, only a minimum
        // of 1 day.
        new TextFilter(fileScanInterval).setMinNum(1).setMaxNum(Integer.MAX_VALUE);
        final Label lbl2 = form.createLabel("scanFileSystem.time");
        fileScanTime = form.createDateTime(SWT.TIME | SWT.SHORT | SWT.BORDER);
        form.layout()
                .addGroupControls(ControlGroup.BACKUP, new Control[] { lbl1, fileScanInterval, lbl1, fileScanTime, lbl2 });

        final Label lbl3 = form.createLabel("versions");
        versionsProFeatureLink = form.createLink("proFeature", new Object[0]);
        versionsProFeatureLink.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(final Event event) {
                ActionManager.run(new LaunchBrowserAction(event.text, false));
            }
        });
        versionsLimitedButton = form.createRadioButton(true);
        versionsLimitedButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                // Choosing limited re-enables the count only when the setting is not locked, so a
                // locked value stays read-only.
                self.versionsField.getControl().setEnabled(!sc.serviceBackup.backup.maxVersions.isLocked());
            }
        });
        final Text txt = form.createTextInput();
        new TextFilter(txt).setMinNum(1).setMaxNum(99);
        versionsField = new ConfigFormFieldTextInteger(sc.serviceBackup.backup.maxVersions, txt);
        versionsLimitedLabel = form.createLabel("versions.limited");
        versionsUnlimitedButton = form.createRadioButton(true);
        versionsUnlimitedButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent event) {
                // Unlimited always disables the count input, whatever its lock state.
                self.versionsField.getControl().setEnabled(false);
            }
        });
        versionsUnlimitedLabel = form.createLabel("versions.unlimited");
        versionsUnlimitedField = new ConfigFormFieldButtonGroup(sc.serviceBackup.backup.unlimitedVersions, versionsUnlimitedButton,
                versionsLimitedButton);
        // Radio changes also fire the form's change listener, so the panel learns of edits made
        // with the buttons.
        versionsUnlimitedField.getButtonGroup().addSelectionListener(form.getChangeListener());
        // Sets the initial enabled state from the bound value before any click happens.
        txt.setEnabled(!versionsUnlimitedField.getValue());
        form.layout().addGroupControls(
                ControlGroup.BACKUP,
                new Control[] { lbl3, versionsLimitedButton, versionsField.getControl(), versionsLimitedLabel,
                        versionsUnlimitedButton, versionsUnlimitedLabel, versionsProFeatureLink });

        // The same radio and text controls also belong to VERSION, so the versioning license check
        // can hide them while the BACKUP row label stays.
        form.layout()
                .addGroupControls(
                        ControlGroup.VERSION,
                        new Control[] { versionsLimitedButton, versionsField.getControl(), versionsLimitedLabel,
                                versionsUnlimitedField.getControl(), versionsUnlimitedLabel });

        final Label lbl4 = form.createLabel("keepDeleted");
        deletedDaysButton = form.createRadioButton(true);
        deletedDaysButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                // Same lock-aware re-enable as the versions radios, against keepDeletedMinutes.
                self.deletedField.getControl().setEnabled(!sc.serviceBackup.backup.keepDeletedMinutes.isLocked());
            }
        });
        final Text txt1 = form.createTextInput();
        new TextFilter(txt1).setMinNum(1).setMaxNum(Integer.MAX_VALUE);
        deletedField = new ConfigFormFieldTextInteger(sc.serviceBackup.backup.keepDeletedMinutes, new DisplayDaysNotMinutes(1), txt1);
        deletedDaysLabel = form.createLabel("time.days");
        deletedNeverButton = form.createRadioButton(true);
        deletedNeverButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent event) {
                self.deletedField.getControl().setEnabled(false);
            }
        });
        deletedNeverLabel = form.createLabel("keepDeleted.never");
        deletedNeverField = new ConfigFormFieldButtonGroup(sc.serviceBackup.backup.keepDeleted, deletedNeverButton,
                deletedDaysButton);
        deletedNeverField.getButtonGroup().addSelectionListener(form.getChangeListener());
        // True for keepDeleted (never selected) starts the days input disabled.
        txt1.setEnabled(!deletedNeverField.getValue());
        form.layout()
                .addGroupControls(
                        ControlGroup.BACKUP,
                        new Control[] { lbl4, deletedDaysButton, deletedField.getControl(), deletedDaysLabel,
                                deletedNeverField.getControl(), deletedNeverLabel });

        advancedLabel = form.createLabel("advanced");
        advancedProFeatureLink = form.createLink("proFeature", new Object[0]);
        advancedProFeatureLink.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(final Event event) {
                ActionManager.run(new LaunchBrowserAction(event.text, false));
            }
        });
        advancedButton = form.createButton("button.configure");
        advancedButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                final SettingsBackupAdvancedDialog dlg = new SettingsBackupAdvancedDialog(MainWindow.getInstance().getShell());
                dlg.open();
            }
        });
        // advancedButton is in both ADVANCED and BACKUP, so either the source check or the
        // versioning check can hide it.
        form.layout().addGroupControls(ControlGroup.ADVANCED, new Control[] { advancedButton });

        form.layout().addGroupControls(ControlGroup.BACKUP, new Control[] { advancedLabel, advancedButton, advancedProFeatureLink });

        // These two controls are not added to any ControlGroup, so the license-driven group
        // visibility does not change them.
        inboundBackupLabel = form.createLabel("inboundBackup");
        inboundBackupButton = form.createButton("button.configure");
        inboundBackupButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                final SettingsBackupInboundDialog dlg = new SettingsBackupInboundDialog(MainWindow.getInstance().getShell());
                dlg.open();
            }
        });

        // Constraints are set before revert fills values; revert then applies license visibility
        // and config values before the final relayout.
        layoutControls();

        revert();

        layout(true, true);
    }

    /**
     * Resets the whole form constraint, then rebuilds the versions and deleted rows. split(5)
     * keeps radio, text, label, second radio and label in one cell row. Constraints for the radios
     * go on their parent composites rather than the buttons. On macOS the gaps shrink to 0 or 2;
     * elsewhere they use SPACING_TEXT.
     */
    public void layoutControls() {
        form.layout().set(CPMigLayout.createFormInTabs().rowContraints("").spacing(CPMigLayout.SPACING_BUTTONS));
        final String buttonTextGap = SystemProperties.isOs(Os.Macintosh) ? "0" : CPMigLayout.SPACING_TEXT;
        final String textLabelGap = SystemProperties.isOs(Os.Macintosh) ? "2" : CPMigLayout.SPACING_TEXT;
        final String buttonLabelGap = SystemProperties.isOs(Os.Macintosh) ? "0" : CPMigLayout.SPACING_TEXT;
        form.layout(versionsLimitedButton.getParent()).clear().split(5);
        form.layout(versionsField.getControl()).clear().size("45!", null).gap(buttonTextGap, textLabelGap, null, null)
                .sizeGroupY(ControlGroup.MAIN);
        // pref! pins each label to its preferred width so the row does not stretch it.
        form.layout(versionsLimitedLabel).clear().size("pref!", null);
        form.layout(versionsUnlimitedButton.getParent()).gap(CPMigLayout.SPACING_DOUBLE_WIDE, buttonLabelGap, null, null);
        form.layout(versionsUnlimitedLabel).clear().size("pref!", null);
        form.layout(versionsProFeatureLink).split(5);
        form.layout(deletedDaysButton.getParent()).clear().split(5);
        form.layout(deletedField.getControl()).clear().size("45!", null).gap(buttonTextGap, textLabelGap, null, null)
                .sizeGroupY(ControlGroup.MAIN);
        form.layout(deletedDaysLabel).clear().size("pref!", null);
        form.layout(deletedNeverButton.getParent()).gap(CPMigLayout.SPACING_DOUBLE_WIDE, buttonLabelGap, null, null);
        form.layout(deletedNeverLabel).clear().size("pref!", null);

    }

    /**
     * Showing the tab re-applies row constraints and relayouts, so sizes are recomputed after the
     * tab was hidden.
     */
    @Override
    public void setVisible(final boolean visible) {
        super.setVisible(visible);
        if (visible) {
            layoutControls();
            layout(true, true);
        }
    }

    private void setBackupControlsVisible(final boolean visible) {
        // Toggles every control registered in BACKUP, then relayouts so hidden cells collapse.
        form.layout().setVisible(visible, ControlGroup.BACKUP);
        layout(true, true);
    }

    /**
     * Without a source license the backup controls are hidden and the feature checks are skipped.
     * With one, the realtime right swaps the delay input for a pro link. The versioning right
     * toggles both the VERSION and ADVANCED groups and their two pro links together.
     */
    public void handleModelUpdate(final LicenseModel model) {
        setBackupControlsVisible(model.isSource());
        if (model.isSource()) {
            final boolean realtimeAvailable = model.isAuthorized("admin.backup.realtime");
            SWTUtil.setVisible(changedFileDelayText, realtimeAvailable);
            SWTUtil.setVisible(changedFileDelayMinutesLabel, realtimeAvailable);
            SWTUtil.setVisible(changedFileDelayProLink, !realtimeAvailable);

            final boolean available = model.isAuthorized("admin.backup.versioning");
            form.layout().setVisible(available, ControlGroup.VERSION);
            form.layout().setVisible(available, ControlGroup.ADVANCED);

            versionsProFeatureLink.setVisible(!available);
            advancedProFeatureLink.setVisible(!available);
        }
        layout(true, true);
    }

    /**
     * Refreshes the four bound fields without forcing, then fills the unbound delay, interval and
     * time widgets from the config. Each is disabled when its setting is locked; save later relies
     * on that enabled state.
     */
    public void handleModelUpdate(final ConfigModel model) {
        final ServiceConfig sc = model.getConfig();
        final ServiceBackupConfig sbc = sc.serviceBackup;
        final BackupConfig bc = sbc.backup;

        versionsField.update(false);
        versionsUnlimitedField.update(false);
        deletedField.update(false);
        deletedNeverField.update(false);

        final long changedFileDelayMS = bc.watcherNoActivityInterval.getValue();
        SWTUtil.setText(changedFileDelayText, CPFormatter.toMinutesFromMs(changedFileDelayMS, 1));
        changedFileDelayText.setEnabled(!bc.watcherNoActivityInterval.isLocked());

        // A null interval shows the default of 1 day.
        final Long interval = bc.scanInterval.getValue();
        if (interval != null) {
            // Integer division truncates: 172800000 ms gives 2, and 129600000 ms (a day and a
            // half) shows as 1.
            final long days = interval / 86400000L;
            fileScanInterval.setText("" + days);
        } else {
            fileScanInterval.setText("1");
        }
        fileScanInterval.setEnabled(!bc.scanInterval.isLocked());

        // scan time is stored as "HH:mm"
        final String value = bc.scanTime.getValue();
        // Needs at least five characters so both substrings exist; for example "07:30" gives hours
        // 7 and minutes 30. Anything shorter or empty falls back to the current time.
        if (LangUtils.hasValue(value) && value.length() >= 5) {
            final int hours = Integer.parseInt(value.substring(0, 2));
            final int minutes = Integer.parseInt(value.substring(3, 5));
            fileScanTime.setHours(hours);
            fileScanTime.setMinutes(minutes);
        } else {
            SWTUtil.setDateTime(fileScanTime, Calendar.getInstance());
        }
        fileScanTime.setEnabled(!bc.scanTime.isLocked());
        layout(true, true);
    }

    /**
     * Each check throws SettingModifiedException at the first difference, so later checks are
     * skipped. Any other exception, such as a failed parse or comparison, also counts as modified,
     * which makes save go ahead.
     */
    public boolean isModified() {
        final ServiceConfig sc = ConfigModel.getInstance().getConfig();
        final ServiceBackupConfig sbc = sc.serviceBackup;
        final BackupConfig bc = sbc.backup;
        try {
            if (versionsUnlimitedField.isModified()) {
                throw new SettingModifiedException("unlimitedVersions");
            } else if (!versionsUnlimitedField.getValue()) {
                if (versionsField.isModified()) {
                    throw new SettingModifiedException("maxVersions");
                }
            }

            if (deletedNeverField.isModified()) {
                throw new SettingModifiedException("keepDeleted");
            } else if (!deletedNeverField.getValue()) {
                if (deletedField.isModified()) {
                    throw new SettingModifiedException("keepDeletedMinutes");
                }
            }

            final int changedFileDelayMinutes = SWTUtil.getInt(changedFileDelayText);
            // Minutes are converted back to milliseconds for the comparison, so a stored value
            // that was rounded for display can register as a change.
            if (CPFormatter.toMsFromMinutes(changedFileDelayMinutes) != bc.watcherNoActivityInterval.getValue()) {
                throw new SettingModifiedException("watcherNoActivityInterval");
            }

            final int scanIntervalInDays = SWTUtil.getInt(fileScanInterval);
            // Days are converted back to milliseconds; a stored interval that is not a whole
            // number of days reads as modified.
            if (CPFormatter.toMsFromDays(scanIntervalInDays) != bc.scanInterval.getValue()) {
                throw new SettingModifiedException("scanInterval (" + bc.scanInterval.getValue() + " != " + scanIntervalInDays
                        + ")");
            }

            final int hours = fileScanTime.getHours();
            final int minutes = fileScanTime.getMinutes();
            // The control's hours and minutes are formatted the same way save stores them, so an
            // unchanged picker matches the stored string.
            final String time = BackupConfig.getTimeFormat(hours, minutes);
            if (!bc.scanTime.getValue().equals(time)) {
                throw new SettingModifiedException("scanTime  (" + bc.scanTime.getValue() + " != " + time + ")");
            }

            return false;
        } catch (final SettingModifiedException pe) {
            // The check skips building the log message unless FINEST is enabled.
            if (log.isLoggable(Level.FINEST)) {
                log.finest(pe.getName() + " modified");
            }
            return true;
        } catch (final Throwable e) {
            if (log.isLoggable(Level.FINER)) {
                log.finer(e.getMessage());
            }
            return true;
        }
    }

    /**
     * Writes into the config created by the submit event, not into the model's live config. Bound
     * fields are skipped when locked and raw widgets when disabled, so those settings keep
     * whatever createConfig supplied.
     */
    public void save(final SettingsPanel.Event.SettingsSubmitEvent event) {
        if (!isModified()) {
            return;
        }
        final ServiceConfig sc = event.createConfig();
        final BackupConfig bc = sc.serviceBackup.backup;

        if (!versionsUnlimitedField.isLocked()) {
            final boolean unlimited = versionsUnlimitedField.getValue();
            bc.unlimitedVersions.setValue(unlimited);
        }
        // maxVersions is written even when unlimited is chosen, as long as it is unlocked.
        if (!versionsField.isLocked()) {
            final int max = versionsField.getValue();
            bc.maxVersions.setValue(max);
        }

        if (!deletedNeverField.isLocked()) {
            final boolean never = deletedNeverField.getValue();
            bc.keepDeleted.setValue(never);
        }
        if (!deletedField.isLocked()) {
            final int minutes = deletedField.getValue();
            bc.keepDeletedMinutes.setValue(minutes);
        }

        // Enabled state was set from the lock flag in handleModelUpdate(ConfigModel), so this acts
        // as the lock check for the unbound widgets.
        if (changedFileDelayText.isEnabled()) {
            final int changedFileDelayMinutes = SWTUtil.getInt(changedFileDelayText);
            bc.watcherNoActivityInterval.setValue(CPFormatter.toMsFromMinutes(changedFileDelayMinutes));
        }

        if (fileScanInterval.isEnabled()) {
            final int scanIntervalInDays = SWTUtil.getInt(fileScanInterval);
            // For example, 2 days becomes the millisecond value that handleModelUpdate divides
            // back to 2.
            final long scanIntervalInMillis = CPFormatter.toMsFromDays(scanIntervalInDays);
            bc.scanInterval.setValue(scanIntervalInMillis);
        }

        if (fileScanTime.isEnabled()) {
            final int hours = fileScanTime.getHours();
            final int minutes = fileScanTime.getMinutes();
            final String time = BackupConfig.getTimeFormat(hours, minutes);
            bc.scanTime.setValue(time);
        }
    }

    /**
     * Adds one error per out-of-range field to the shared set and does not stop at the first. The
     * max-versions and retention values are checked even when their "unlimited" or "never" radio
     * is chosen.
     */
    public void validate(final Set<CPErrors.Error> errors) {
        final int changedFileDelayMinutes = SWTUtil.getInt(changedFileDelayText);
        // Same 1 to 999 bounds as the delay field's TextFilter.
        if (changedFileDelayMinutes < 1 || changedFileDelayMinutes > 999) {
            errors.add(new CPErrors.Error(12004, new String[0]));
        }
        final int verifyDays = SWTUtil.getInt(fileScanInterval);
        if (verifyDays < 1 || verifyDays > Integer.MAX_VALUE) {
            errors.add(new CPErrors.Error(12001, new String[0]));
        }
        final int versions = versionsField.getValue();
        if (versions < 1) {
            errors.add(new CPErrors.Error(12003, new String[0]));
        }
        final int keepDeleted = deletedField.getValue();
        if (keepDeleted < 1) {
            errors.add(new CPErrors.Error(12001, new String[0]));
        }
    }

    /**
     * update(true) reloads the bound fields from their settings. The license update then sets
     * visibility before the config update fills values and lock state.
     */
    public void revert() {
        versionsField.update(true);
        versionsUnlimitedField.update(true);
        deletedField.update(true);
        deletedNeverField.update(true);

        handleModelUpdate(LicenseModel.getInstance());
        handleModelUpdate(ConfigModel.getInstance());
    }

    /**
     * This tab never reports that saving would lose backup data.
     */
    public boolean isBackupDataLost() {
        return false;
    }

    /**
     * @return the scan time control
     */
    public DateTime getScanTimeControl() {
        // Exposes the live widget, not a copy of its time.
        return fileScanTime;
    }

}
