/*
 * Builds the general settings tab of an SWT settings dialog as a MiG-layout form, where each field
 * binds one value of the shared ServiceConfig, or the local computer's name, to a widget. The
 * constructor creates the widgets and wires listeners that keep the warning threshold below the
 * alert threshold and the idle throttle at or above the active throttle. It then registers this
 * tab as an observer of the computer, config and license models, lays out the form and loads the
 * values. The settings panel drives the rest through isModified, validate, save and revert, and
 * save copies unlocked field values into a config taken from the submit event. Model updates
 * refresh the fields, and license updates show or hide the backup controls.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.common.config.RunWindow;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.desktop.form.ConfigFormFieldLanguage;
import com.ixlatra.desktop.form.ConfigFormFieldRunWindow;
import com.ixlatra.desktop.layout.CPMigFormBuilder;
import com.ixlatra.desktop.layout.CPMigLayout;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.service.CPText;
import com.renrilin.backup.BackupConfig;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.form.ConfigFormFieldCheckbox;
import com.renrilin.swt.form.ConfigFormFieldSpinnerInteger;
import com.renrilin.swt.form.ConfigFormFieldTextInteger;
import com.renrilin.swt.form.ConfigFormFieldTextLong;
import com.renrilin.swt.form.ModelFormFieldText;
import com.renrilin.swt.form.converter.DisplayDaysNotMinutes;
import com.renrilin.swt.form.converter.DisplayMinutesNotMillis;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * The field bindings are visited in the same order (name, warning, alert, schedule, idle delay,
 * both throttles, paths, language) by isModified, revert, save and the config-model handler.
 */
public class SettingsGeneralTab extends AppComposite implements ISettingsTab {
    private static final Logger log = Logger.getLogger(ControlGroups.class.getName());

    /**
     * All widgets are created through this builder, and its layout() accessors are how size
     * groups, splits, gaps and group visibility are set later.
     */
    private final CPMigFormBuilder form = new CPMigFormBuilder(this, CPMigLayout.createFormInTabs());

    /**
     * Scan-time picker supplied through setScanTimeControl; it stays null until then, and
     * scheduleChanged skips the scan-time adjustment while it is null.
     */
    private DateTime scanTime;

    private final ModelFormFieldText<ComputerModel> nameField;

    private final Label warnLabel;
    private final ConfigFormFieldTextInteger warnField;
    private final Label warnDaysLabel;
    private final Label warnHouseImageLabel;

    private final Label alertLabel;
    private final ConfigFormFieldTextInteger alertField;
    private final Label alertDaysLabel;
    private final Label alertHouseImageLabel;

    private final Label scheduleLabel;
    private final Label scheduleFromLabel;
    private final Label scheduleToLabel;

    private final ConfigFormFieldRunWindow scheduleField;

    private final ConfigFormFieldTextLong userIdleDelayField;
    private final ConfigFormFieldSpinnerInteger idleThrottleRateField;
    private final ConfigFormFieldSpinnerInteger activeThrottleRateField;

    private final ConfigFormFieldCheckbox pathsField;

    private final ConfigFormFieldLanguage langField;

    /**
     * SIZE1 puts rows in one height group; BACKUP collects the warning, alert and full-path rows
     * that the license handler shows or hides; SCHEDULE_BETWEEN holds the from/to time controls
     * that are hidden while the schedule is always-run.
     */
    private enum ControlGroups {
        SIZE1, BACKUP, SCHEDULE_BETWEEN;
    }

    public SettingsGeneralTab(Composite parent, SettingsPanel listener) {
        super(parent, "Settings.General", SWT.NONE);

        form.addListeners(listener);

        // The anonymous listeners below reach the fields through this reference; the fields are
        // assigned later in the constructor, so they are read only when an event fires.
        final SettingsGeneralTab self = this;

        // Models
        final ConfigModel conf = ConfigModel.getInstance();
        final ServiceConfig sc = conf.getConfig();

        final ComputerModel myComputer = SocialNetworkModel.getInstance().getMyComputer();

        // Name
        form.createLabel("name");
        final Text nameText = form.createTextInput();
        // The name comes from the computer model's display name rather than from ServiceConfig,
        // which is why the computer-model handler refreshes only this field.
        nameField = new ModelFormFieldText<ComputerModel>(myComputer, nameText) {
            @Override
            protected String getValueFromModel(ComputerModel model) {
                return model.getDisplayName();
            }
        };
        // Caps typed names at 30 characters; validate separately rejects an empty name.
        new TextFilter(nameText).setMaxChars(30);

        // 1440 minutes, the gap the warning and alert listeners force between the two thresholds.
        final int dayInMinutes = 60 * 24;

        // Warn
        warnLabel = form.createLabel("warning");
        final Text warnText = form.createTextInput();
        new TextFilter(warnText).setMinNum(1).setMaxNum(Integer.MAX_VALUE);
        warnField = new ConfigFormFieldTextInteger(sc.serviceBackup.minutesUntilWarning,
                                                   new DisplayDaysNotMinutes(1),
                                                   warnText);
        // When the warning reaches past the alert, the alert is pushed one day beyond it: a
        // warning of 5760 with an alert of 4320 sets the alert to 7200. A warning of zero or less
        // falls back to the alert value, so no push happens.
        warnText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                final int severe = self.alertField.getValue();
                int warning = self.warnField.getValue();
                warning = (warning > 0 ? warning : severe);
                if (warning > severe) {
                    self.alertField.setValue(warning + dayInMinutes);
                }
            }
        });
        warnDaysLabel = form.createLabel("time.days");
        warnHouseImageLabel = form.createLabel();
        warnHouseImageLabel.setImage(CPImage.getImage("icon_house_yellow"));

        // Grouping the four warning controls lets the license handler hide the whole row at once.
        form.layout().addGroupControls(ControlGroups.BACKUP,
                                       warnLabel,
                                       warnText,
                                       warnDaysLabel,
                                       warnHouseImageLabel);
        // Alert
        alertLabel = form.createLabel("alert");
        final Text alertText = form.createTextInput();
        new TextFilter(alertText).setMinNum(1).setMaxNum(Integer.MAX_VALUE);
        alertField = new ConfigFormFieldTextInteger(sc.serviceBackup.minutesUntilSevere,
                                                    new DisplayDaysNotMinutes(1),
                                                    alertText);
        // Mirror of the warning listener: an alert below the warning pulls the warning one day
        // under it, so an alert of 2880 with a warning of 4320 sets the warning to 1440. An alert
        // of zero or less falls back to the warning value and changes nothing.
        alertText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                final int warning = self.warnField.getValue();
                int alert = self.alertField.getValue();
                alert = (alert > 0 ? alert : warning);
                if (alert < warning) {
                    self.warnField.setValue(alert - dayInMinutes);
                }
            }
        });
        alertDaysLabel = form.createLabel("time.days");
        alertHouseImageLabel = form.createLabel();
        alertHouseImageLabel.setImage(CPImage.getImage("icon_house_red"));

        form.layout().addGroupControls(ControlGroups.BACKUP,
                                       alertLabel,
                                       alertText,
                                       alertDaysLabel,
                                       alertHouseImageLabel);

        // Schedule
        final SelectionListener changedListener = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                self.scheduleChanged();
            }
        };
        final String appName = CPText.getString("application.name");

        // The schedule label is formatted with the application name, so its text is set directly
        // rather than created from a key.
        final String lblText = form.getString("schedule", appName);
        scheduleLabel = form.createLabel();
        scheduleLabel.setText(lblText);

        final Combo scheduleCombo = form.createCombo("schedule.options");
        scheduleCombo.addSelectionListener(changedListener);

        scheduleFromLabel = form.createLabel("schedule.from");
        final DateTime scheduleFromTime = form.createDateTime(SWT.TIME | SWT.SHORT);
        scheduleFromTime.addSelectionListener(changedListener);

        scheduleToLabel = form.createLabel("schedule.to");
        final DateTime scheduleToTime = form.createDateTime(SWT.TIME | SWT.SHORT);
        scheduleToTime.addSelectionListener(changedListener);

        scheduleField = new ConfigFormFieldRunWindow(sc.serviceBackup.backupRunWindow,
                                                     scheduleCombo,
                                                     scheduleFromTime,
                                                     scheduleToTime);
        // Changes made through the run-window field reach both the form's change listener and
        // scheduleChanged.
        scheduleField.addSelectionListener(form.getChangeListener());
        scheduleField.addSelectionListener(changedListener);

        // The from/to row is grouped so scheduleChanged can hide it whenever the schedule runs at
        // all times.
        form.layout().addGroupControls(ControlGroups.SCHEDULE_BETWEEN,
                                       scheduleFromLabel,
                                       scheduleFromTime,
                                       scheduleToLabel,
                                       scheduleToTime);

        Label lbl;
        Text txt;

        // User Idle Delay
        lbl = form.createLabel("userIdleDelay");
        txt = form.createTextInput();
        // The text box shares its row with the minutes label, at a fixed width of 45 like the
        // warning and alert boxes in layoutControls.
        form.layout(txt).split(2).sizeGroupY(ControlGroups.SIZE1).size("45!", null);
        new TextFilter(txt).setMinNum(1).setMaxNum(999);
        form.createLabel("time.minutes");
        // The converter maps between the minutes shown in the box and the config value; validate
        // re-reads the raw text and enforces the same 1 to 999 range as the filter.
        userIdleDelayField = new ConfigFormFieldTextLong(sc.userIdleDelay, new DisplayMinutesNotMillis(1L), txt);

        // Idle Throttle Rate
        form.createLabel("userAwayThrottle");
        final Spinner idleSpinner = form.createSpinner(1, 1, 100, 0, 10, 20);
        idleThrottleRateField = new ConfigFormFieldSpinnerInteger(sc.serviceBackup.backup.idleThrottleRate,
                                                                  idleSpinner);
        form.layout(idleSpinner).split(2).sizeGroupY(ControlGroups.SIZE1);
        // Either spinner's handler keeps the idle rate at or above the active rate.
        idleSpinner.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                self.idleThrottleRateChanged();
            }
        });
        form.createLabel("percentCPU");

        // Active Throttle Rate
        form.createLabel("userPresentThrottle");
        final Spinner activeSpinner = form.createSpinner(1, 0, 100, 0, 10, 20);
        activeThrottleRateField = new ConfigFormFieldSpinnerInteger(sc.serviceBackup.backup.activeThrottleRate,
                                                                    activeSpinner);
        form.layout(activeSpinner).split(2).sizeGroupY(ControlGroups.SIZE1);
        activeSpinner.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                self.activeThrottleRateChanged();
            }
        });
        form.createLabel("percentCPU");

        // Show full file paths
        lbl = form.createLabel("showFullFilePath");
        final Button btn = form.createCheckbox();
        pathsField = new ConfigFormFieldCheckbox(sc.serviceUI.showFullFilePath, btn);
        form.layout().addGroupControls(ControlGroups.BACKUP, lbl, btn);

        // Language
        form.createNoteLabel("locale");
        final Combo combo = form.createCombo();
        // Language changes also go straight to the settings panel's modify listener, besides being
        // bound by langField.
        combo.addModifyListener(listener);
        langField = new ConfigFormFieldLanguage(sc.serviceUI.locale, combo);

        // Registering with these three models routes their updates to the matching
        // handleModelUpdate overload.
        myComputer.addObserver(this);
        conf.addObserver(this);
        LicenseModel.getInstance().addObserver(this);

        // Initialize
        scheduleChanged();
        layoutControls();
        revert();
    }

    /**
     * Reapplies every layout constraint: the form constraints are reset, then each control gets
     * its size, split, gap and height group. Called from the constructor and again each time the
     * tab becomes visible.
     */
    public void layoutControls() {
        // On macOS a gap of 2 separates a text box from its unit label; elsewhere the shared text
        // spacing applies.
        final String textLabelGap = (SystemProperties.isOs(Os.Macintosh) ? "2" : CPMigLayout.SPACING_TEXT);

        form.layout().set(CPMigLayout.createFormInTabs().rowContraints(""));

        form.layout(nameField.getControl()).size("50:200:200", null).sizeGroupY(ControlGroups.SIZE1);

        // Warn and alert
        form.layout(warnField.getControl()).split(3).size("45!", null).sizeGroupY(ControlGroups.SIZE1);
        form.layout(warnDaysLabel).gap(textLabelGap, null, null, null);

        form.layout(alertField.getControl()).split(3).size("45!", null).sizeGroupY(ControlGroups.SIZE1);
        form.layout(alertDaysLabel).gap(textLabelGap, null, null, null);

        // Idle delay
        form.layout(userIdleDelayField.getControl()).gap(null, textLabelGap, null, null);

        // Schedule
        form.layout(scheduleField.getAlwaysRun()).sizeGroupY(ControlGroups.SIZE1);
        // The from label skips the label column and splits its cell four ways, so the from label,
        // from time, to label and to time sit on one line.
        form.layout(scheduleFromLabel).skip().split(4).gap("10", null, null, null).size("pref!", null);
        form.layout(scheduleToLabel).gap("10", null, null, null).size("pref!", null);

        // Show paths
        form.layout(pathsField.getControl()).sizeGroupY(ControlGroups.SIZE1);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);

        // Showing the tab again re-runs layoutControls and a deep layout, so the constraints apply
        // to the current controls.
        if (visible) {
            layoutControls();
            layout(true, true);
        }
    }

    /**
     * Raising the active rate above the idle rate drags the idle rate up to match: idle 30 with
     * active 50 sets idle to 50.
     */
    private void activeThrottleRateChanged() {
        final int idle = idleThrottleRateField.getValue();
        final int active = activeThrottleRateField.getValue();
        if (idle < active) {
            idleThrottleRateField.setValue(active);
        }
    }

    /**
     * Lowering the idle rate below the active rate drags the active rate down: idle 20 with active
     * 40 sets active to 20.
     */
    private void idleThrottleRateChanged() {
        final int idle = idleThrottleRateField.getValue();
        final int active = activeThrottleRateField.getValue();
        if (idle < active) {
            activeThrottleRateField.setValue(idle);
        }
    }

    public void setScanTimeControl(DateTime scanTime) {
        this.scanTime = scanTime;
    }

    /**
     * This tab reports no data-loss risk for any change.
     */
    @Override
    public boolean isBackupDataLost() {
        return false;
    }

    @Override
    public boolean isModified() {
        // Fields are checked in a fixed order, and the first modified one throws with its setting
        // name, which is logged at FINEST; later fields are not checked. Any other exception is
        // logged as a warning and the tab counts as modified, so a failed check still reports
        // changes.
        try {
            if (nameField.isModified()) {
                throw new SettingModifiedException("machineName");
            }
            if (warnField.isModified()) {
                throw new SettingModifiedException("minutesUntilWarning");
            }
            if (alertField.isModified()) {
                throw new SettingModifiedException("minutesUntilSevere");
            }
            if (scheduleField.isModified()) {
                throw new SettingModifiedException("backupRunWindow");
            }
            if (userIdleDelayField.isModified()) {
                throw new SettingModifiedException("userIdleDelayField");
            }
            if (idleThrottleRateField.isModified()) {
                throw new SettingModifiedException("idleThrottleRateField");
            }
            if (activeThrottleRateField.isModified()) {
                throw new SettingModifiedException("activeThrottleRateField");
            }
            if (pathsField.isModified()) {
                throw new SettingModifiedException("showFullFilePathButton");
            }
            if (langField.isModified()) {
                throw new SettingModifiedException("locale");
            }

            return false; // not modified
        } catch (SettingModifiedException pe) {
            if (log.isLoggable(Level.FINEST)) {
                log.finest(pe.getName() + " modified");
            }
            return true; // we got a param set modified!
        } catch (Exception e) {
            log.log(Level.WARNING, e.getMessage(), e);
            return true; // just say we're modified
        }
    }

    @Override
    public void revert() {
        // Reloads every field from its model with update(true), while the model handlers call
        // update(false).
        nameField.update(true);
        warnField.update(true);
        alertField.update(true);
        scheduleField.update(true);
        userIdleDelayField.update(true);
        idleThrottleRateField.update(true);
        activeThrottleRateField.update(true);
        pathsField.update(true);
        langField.update(true);
    }

    @Override
    public void save(SettingsPanel.Event.SettingsSubmitEvent event) {
        // Nothing is written when no field differs from its model.
        if (!isModified()) {
            return;
        }
        // Values go into the config provided by the submit event, not into the live ConfigModel.
        final ServiceConfig sc = event.createConfig();
        final BackupConfig bc = sc.serviceBackup.backup;

        // The computer is requested from the event only for a changed, non-empty name, so an empty
        // name leaves the stored name as it was.
        if (nameField.isModified() && !nameField.isEmpty()) {
            final Computer c = event.createComputer();
            c.setName(nameField.getValue());
        }

        // Every unlocked field is written whether or not it changed; locked fields keep the value
        // already in the event's config.
        if (!warnField.isLocked()) {
            final int min = warnField.getValue();
            sc.serviceBackup.minutesUntilWarning.setValue(min);
        }
        if (!alertField.isLocked()) {
            final int min = alertField.getValue();
            sc.serviceBackup.minutesUntilSevere.setValue(min);
        }

        if (!scheduleField.isLocked()) {
            final RunWindow sch = scheduleField.getValue();
            sc.serviceBackup.backupRunWindow.setValue(sch);
        }

        if (!userIdleDelayField.isLocked()) {
            sc.userIdleDelay.setValue(userIdleDelayField.getValue());
        }

        if (!idleThrottleRateField.isLocked()) {
            bc.idleThrottleRate.setValue(idleThrottleRateField.getValue());
        }
        if (!activeThrottleRateField.isLocked()) {
            bc.activeThrottleRate.setValue(activeThrottleRateField.getValue());
        }

        if (!pathsField.isLocked()) {
            final boolean show = pathsField.getValue();
            sc.serviceUI.showFullFilePath.setValue(show);
        }

        if (!langField.isLocked()) {
            final String locale = langField.getValue();
            sc.serviceUI.locale.setValue(locale);
        }
    }

    @Override
    public void validate(Set<CPErrors.Error> errors) {
        // the settings
        // name
        if (!LangUtils.hasValue(nameField.getValue())) {
            // A missing or empty name adds error 12000.
            errors.add(new CPErrors.Error(12000));
        }
        // warning and alert days
        final int warningDays = warnField.getValue();
        final int severeDays = alertField.getValue();
        // At most one threshold error is added: a value below 1 in either box gives 12001;
        // otherwise a warning equal to or beyond the alert gives 12002, for example 2880 and 2880.
        if (warningDays < 1) {
            errors.add(new CPErrors.Error(12001));
        } else if (severeDays < 1) {
            errors.add(new CPErrors.Error(12001));
        } else if (warningDays >= severeDays) {
            errors.add(new CPErrors.Error(12002));
        }

        // Reads the idle delay straight from the text control rather than the field, and rejects
        // values outside 1 to 999 with 12004.
        final int userIdleDelayMinutes = SWTUtil.getInt(userIdleDelayField.getControl());
        if (userIdleDelayMinutes < 1 || userIdleDelayMinutes > 999) {
            errors.add(new CPErrors.Error(12004));
        }
    }

    // /////////////////////////////////////////////
    // Listeners
    // /////////////////////////////////////////////

    protected void scheduleChanged() {
        // When the schedule is limited to a window and a scan-time control exists, a scan time
        // outside the window is moved to the window's start.
        final RunWindow schedule = scheduleField.getValue();
        // the scan time control is only known once setScanTimeControl has been called
        if (!schedule.isAlwaysRun() && scanTime != null) {
            int hours = scanTime.getHours();
            int minutes = scanTime.getMinutes();
            final String scanTimeFormatted = BackupConfig.getTimeFormat(hours, minutes);
            if (!CPRule.isScanTimeWithinBackupSchedule(schedule, scanTimeFormatted)) {
                // The start time is read as two-digit hours at offset 0 and minutes at offset 3,
                // so a start of 08:30 sets the scan time to 8 hours and 30 minutes.
                hours = Integer.parseInt(schedule.getStartTimeOfDay().substring(0, 2));
                minutes = Integer.parseInt(schedule.getStartTimeOfDay().substring(3, 5));
                scanTime.setHours(hours);
                scanTime.setMinutes(minutes);
            }
        }

        // The value is read again after the scan-time adjustment, and the from/to row is shown
        // only when the schedule is not always-run.
        final RunWindow win = scheduleField.getValue();
        form.layout().setVisible(!win.isAlwaysRun(), ControlGroups.SCHEDULE_BETWEEN);
        layout(true, true);
    }

    @Override
    public void handleModelUpdate(ComputerModel model) {
        // A computer-model change reaches only the name field, the one bound to that model.
        nameField.update(false);
    }

    @Override
    public void handleModelUpdate(ConfigModel model) {
        // Config changes refresh every field with update(false), then relayout the tab.
        nameField.update(false);
        warnField.update(false);
        alertField.update(false);
        scheduleField.update(false);
        userIdleDelayField.update(false);
        idleThrottleRateField.update(false);
        activeThrottleRateField.update(false);
        pathsField.update(false);
        langField.update(false);
        layout(true, true);
    }

    @Override
    public void handleModelUpdate(LicenseModel model) {
        // The backup rows (warning, alert and full paths) are visible only when the license model
        // reports isSource.
        form.layout().setVisible(model.isSource(), ControlGroups.BACKUP);
        layout(true, true);
    }
}
