/*
 * A dialog for editing inbound backup settings: it builds a form whose fields are bound to the
 * shared service config and, for non-pro clients, to this computer's backup code. Each edit runs
 * handleFormChanged, which enables submit only while some field differs from its model. Submit
 * copies the config through XML, writes the unlocked field values into the copy and sends it to
 * the service. The UpdateConfigResponseMessage reply either stores the returned config and closes
 * the dialog or shows its errors. Unchecking inbound backup first warns, with the amount of stored
 * data, when other computers back up here.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.actions.ResetBackupCodeAction;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.CPMessageBox;
import com.ixlatra.desktop.components.Location;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.form.ConfigFormFieldAddress;
import com.ixlatra.desktop.form.ConfigFormFieldLocation;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPMigFormBuilder;
import com.ixlatra.desktop.layout.CPMigLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.BackupStatsCollection;
import com.ixlatra.desktop.model.BackupStatsModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.service.ui.message.ResetBackupCodeResponseMessage;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.renrilin.exception.DebugException;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.MessageBox;
import com.renrilin.swt.form.ConfigFormFieldCheckbox;
import com.renrilin.swt.form.ConfigFormFieldTextLong;
import com.renrilin.swt.form.ModelFormFieldText;
import com.renrilin.swt.form.converter.DisplayDaysNotMillis;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SettingsBackupInboundDialog extends CPDialog implements FormEvent.Listener, IModelObserver {

    private static final Logger log = Logger.getLogger(SettingsBackupInboundDialog.class.getName());

    /**
     * INBOUND collects the controls that listenForBackupChecked enables or disables together;
     * SIZE_GROUP gives the rows a shared vertical size.
     */
    private enum ControlGroup {
        INBOUND, SIZE_GROUP
    }

    /**
     * Set to true only when the user confirms disabling inbound backup despite stored data;
     * nothing here sets it back, so handleFormChanged keeps showing the data-loss warning whenever
     * the form is modified.
     */
    private boolean dataLoss = false;

    private CPMigFormBuilder form;
    private SubmitForm submit;

    private ConfigFormFieldCheckbox inboundEnabledField;
    private ModelFormFieldText<ComputerModel> backupCodeField;
    private ConfigFormFieldTextLong maintenanceIntervalField;
    private ConfigFormFieldAddress listenField;
    private ConfigFormFieldLocation location;

    public SettingsBackupInboundDialog(Shell parent) {
        super(parent, "Settings.Backup.Inbound");
    }

    @Override
    public void createControls(AppComposite app) {
        // Captured because inside the anonymous listeners below, this refers to the listener
        // rather than the dialog.
        final SettingsBackupInboundDialog self = this;

        final ComputerModel myComputer = SocialNetworkModel.getInstance().getMyComputer();
        final ConfigModel conf = ConfigModel.getInstance();
        final ServiceConfig sc = conf.getConfig();

        // remove our listeners on dispose
        app.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                // Without this cleanup the service and both models would keep delivering events to
                // a disposed dialog.
                Services services = Services.getInstance();
                if (self.getListener() != null) {
                    services.removeListener(self.getListener());
                }
                conf.removeObserver(self);
                myComputer.removeObserver(self);
            }
        });

        // Create the form
        form = new CPMigFormBuilder(app, CPMigLayout.createForm().rowContraints(""));
        // pass up our events
        form.addListeners(this);

        // Enabled
        form.createLabel("enabled");
        Button btn = form.createCheckbox();
        btn.setBackground(getBackgroundColor());
        // Each toggle of this checkbox runs listenForBackupChecked, which may veto an uncheck.
        this.inboundEnabledField = new ConfigFormFieldCheckbox(sc.servicePeer.listenForBackup, btn);
        btn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                listenForBackupChecked();
            }
        });
        form.layout(btn).sizeGroupY(ControlGroup.SIZE_GROUP);

        // BackupCode
        boolean proClient = AppModel.getInstance().isProClient();
        // Pro clients get no backup code row, so backupCodeField stays null and revert and
        // handleModelUpdate must check for null.
        if (!proClient) {
            form.createLabel("backupCode");
            Text friendCodeText = form.createTextInputReadOnly();
            form.layout(friendCodeText).size("60", null);
            backupCodeField = new ModelFormFieldText<ComputerModel>(myComputer, friendCodeText) {
                @Override
                protected String getValueFromModel(ComputerModel model) {
                    return model.getFriendCode();
                }
            };
            Button backupCodeResetButton = form.createButton("button.change");
            form.layout(backupCodeResetButton).sizeGroupY(ControlGroup.SIZE_GROUP);
            backupCodeResetButton.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    // Submit shows loading while the reset runs; the result comes back as a
                    // ResetBackupCodeResponseMessage, for which the listener is registered just
                    // below.
                    submit.setLoading();
                    ActionManager.run(new ResetBackupCodeAction(SettingsBackupInboundDialog.this));
                }
            });
            Services.getInstance().addListener(self.getListener(), ResetBackupCodeResponseMessage.class);
            form.layout(backupCodeField.getControl()).split(2);

            form.layout().addGroupControls(ControlGroup.INBOUND, new Control[] { backupCodeResetButton });
        }

        // MaintainBackupFiles
        form.createLabel("maintainBackupFiles");
        Text txt = form.createTextInput();
        // Accepts only whole numbers from 1 to Integer.MAX_VALUE; DisplayDaysNotMillis converts
        // between the text and the stored config value.
        new TextFilter(txt).setMinNum(1).setMaxNum(Integer.MAX_VALUE);
        maintenanceIntervalField = new ConfigFormFieldTextLong(sc.serviceBackup.backup.maintenanceInterval,
                new DisplayDaysNotMillis(1L), txt);
        // On Macintosh the gap before the "days" label is 2, elsewhere the standard text spacing.
        String textLabelGap = SystemProperties.isOs(Os.Macintosh) ? "2" : CPMigLayout.SPACING_TEXT;
        form.layout(txt).split(2).size("45!", null).sizeGroupY(ControlGroup.SIZE_GROUP)
                .gap(null, textLabelGap, null, null);
        form.createLabel("time.days");
        form.layout().addGroupControls(ControlGroup.INBOUND, new Control[] { txt });

        // Listen for backup
        form.createLabel("listenAddress");
        Text hostText = form.createTextInput(200);
        form.layout(hostText).sizeGroupY(ControlGroup.SIZE_GROUP);
        form.createLabel("listenPort");
        Text portText = form.createTextInput(50);
        form.layout(portText).sizeGroupY(ControlGroup.SIZE_GROUP);
        // 1 to 65535 is the valid TCP port range.
        new TextFilter(portText).setMinNum(1).setMaxNum(65535);
        listenField = new ConfigFormFieldAddress(sc.location, hostText, portText);
        form.layout().addGroupControls(ControlGroup.INBOUND, new Control[] { hostText, portText });

        // Inbound backup location
        Label lbl = form.createLabel("location");
        Location loc = new Location(app, false);
        loc.addFormListeners(this);
        location = new ConfigFormFieldLocation(sc.serviceBackup.backup.manifestPath, loc);
        form.layout(lbl).span(2).gap(null, null, "20", null);
        form.layout(location.getControl()).size("100:pref:400", null).span(2).growx().gap("15", null, null, null);
        form.layout().addGroupControls(ControlGroup.INBOUND, location.getControls());

        Label lbl1 = form.createLabel();
        form.layout(lbl1).growy().span(2);

        // ok cancel
        this.submit = new SubmitForm(app, "button.ok", SubmitForm.CancelMode.CANCEL);
        form.layout(this.submit).span(2).growx();
        this.submit.addListeners(this);

        // Revert to model (populate)
        revert(true);

        // Update listen for backup
        listenForBackupChecked();

        // Observer our models
        myComputer.addObserver(this);
        // Registered only once all fields exist, since the model callbacks update every field.
        conf.addObserver(this);
    }

    /**
     * When the box is now unchecked, adds up the manifest sizes of every other computer that is a
     * source. For example, two sources with 3 GB and 0 bytes give count 2 and 3 GB, so the warning
     * appears; a zero-byte source still counts. OK keeps the box unchecked and sets dataLoss.
     * Cancel re-checks the box and fires a ModifyEvent so that submit is recomputed.
     */
    protected void listenForBackupChecked() {
        boolean inboundBackup = inboundEnabledField.getValue().booleanValue();
        if (!inboundBackup) {
            int count = 0;
            long bytes = 0;
            List<ComputerModel> computers = SocialNetworkModel.getInstance().getComputers().getComputerModelsClone();
            for (ComputerModel c : computers) {
                if (!c.isSelf() && c.isSource()) {
                    BackupStatsModel stats = BackupStatsCollection.getInstance().getSourceBackupStats(c.getGuid());
                    long used = stats.getManifestSize();
                    bytes += used;
                    count++;
                }
            }
            if (bytes > 0 && count > 0) {
                String usedText = CPFormatter.getFileSizeString(bytes);
                String title = form.getString("warning.message.title");
                String msg = form.getString("warning.message", count, usedText);
                CPMessageBox mb = new CPMessageBox(getShell());
                mb.setTitle(title).setMessage(msg).setButtonStyle(MessageBox.ButtonStyle.OKCANCEL).setReverse(true);
                mb.open();
                MessageBox.ButtonId result = mb.getResult();
                if (result == MessageBox.ButtonId.OK) {
                    dataLoss = true;
                } else {
                    inboundEnabledField.setValue(true);
                    FormEvent.ModifyEvent evt = null;
                    handleEvent(evt);
                }
            }
        }
        // Read again because the Cancel branch may have switched the box back on.
        inboundBackup = inboundEnabledField.getValue().booleanValue();
        if (!inboundBackup) {
            // Passing false discards edits to the other fields but keeps the unchecked box, so the
            // disabled group shows the config values.
            revert(false);
        }
        form.layout().setEnabled(ControlGroup.INBOUND, inboundBackup);
    }

    /**
     * Calls update(true) on each field, the checkbox only when all is true, then recomputes the
     * submit state.
     */
    private void revert(boolean all) {
        if (all) {
            inboundEnabledField.update(true);
        }
        if (backupCodeField != null) {
            backupCodeField.update(true);
        }
        listenField.update(true);
        maintenanceIntervalField.update(true);
        location.update(true);
        handleFormChanged();
    }

    /**
     * Submit is enabled exactly while the form differs from its models; when modified it shows
     * either the data-loss warning or its normal state.
     */
    private void handleFormChanged() {
        if (submit == null) {
            // guard against calls made while the controls are still being created
            return;
        }

        boolean modified = isModified();

        submit.setEnabled(modified);

        if (modified) {
            if (dataLoss) {
                submit.showWarning("warning.dataLost");
            } else {
                submit.reset();
            }
        }
    }

    /**
     * Each check throws so that control leaves at the first modified field and logs its name at
     * FINEST. Any other failure also counts as modified, so submit stays enabled. backupCodeField
     * is not checked, because it is read-only and changes only through the reset action.
     */
    private boolean isModified() {
        try {
            if (inboundEnabledField.isModified()) {
                throw new SettingModifiedException("inboundEnabledField");
            }
            if (maintenanceIntervalField.isModified()) {
                throw new SettingModifiedException("maintenanceIntervalField");
            }
            if (listenField.isModified()) {
                throw new SettingModifiedException("listenField");
            }
            if (location.isModified()) {
                throw new SettingModifiedException("manifestPath");
            }
            return false;
        } catch (SettingModifiedException pe) {
            if (log.isLoggable(Level.FINEST)) {
                log.finest(pe.getName() + " modified");
            }
            return true;
        } catch (Throwable e) {
            if (log.isLoggable(Level.FINER)) {
                log.finer(e.getMessage());
            }
            return true;
        }
    }

    /**
     * Config changes refresh only the config-backed fields; the backup code depends on
     * ComputerModel and is handled by the overload below.
     */
    @Override
    public void handleModelUpdate(ConfigModel model) {
        inboundEnabledField.update(false);
        maintenanceIntervalField.update(false);
        listenField.update(false);
        location.update(false);

        layout(true, true);
    }

    @Override
    public void handleModelUpdate(ComputerModel model) {
        if (backupCodeField != null) {
            backupCodeField.update(false);
        }

        layout(true, true);
    }

    // events

    //
    // service messages
    //

    public void handleEvent(UpdateConfigResponseMessage msg) {
        // The context is the object passed to updateConfig, so replies to other requesters are
        // ignored.
        Object requestor = msg.getContext();
        // filter out requests from others
        if (requestor == this) {
            if (msg.isSuccess()) {
                // The accepted config is stored before closing so the shared ConfigModel reflects
                // what the service applied.
                ConfigModel.getInstance().setConfig(msg.getConfigXml());
                close();
            } else {
                submit.showErrors(msg.getErrors());
            }
        }
    }

    //
    // handle ui events
    //

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        if (!isModified()) {
            // if nothing has changed, just close the form
            close();
            return;
        }

        // The XML round trip gives an independent copy, so the shared config stays unchanged
        // unless the service accepts it. If copying fails, the dialog logs the error and stays
        // open; loading was not yet set.
        ServiceConfig sc = new ServiceConfig();
        try {
            String xml = ConfigModel.getInstance().getConfig().toXmlString();
            sc.fromXml(xml);
        } catch (Exception e) {
            DebugException de = new DebugException("Unable to clone ServiceConfig.", e);
            log.log(Level.WARNING, "" + de.getMessage(), de);
            return;
        }

        // Locked fields are skipped, so the copy keeps the current config value for them.
        if (!inboundEnabledField.isLocked()) {
            sc.servicePeer.listenForBackup.setValue(inboundEnabledField.getValue());
        }

        if (!maintenanceIntervalField.isLocked()) {
            sc.serviceBackup.backup.maintenanceInterval.setValue(maintenanceIntervalField.getValue());
        }

        if (!listenField.isLocked()) {
            sc.location.setValue(listenField.getValue());
        }

        if (!location.isLocked()) {
            String path = location.getValue();
            sc.serviceBackup.backup.manifestPath.setValue(path);
        }

        submit.setLoading();
        Services services = Services.getInstance();
        // The listener is registered before the request is sent so the reply is handled when it
        // arrives.
        services.addListener(getListener(), UpdateConfigResponseMessage.class);
        services.updateConfig(sc, this);
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        handleFormChanged();
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        close();
    }

    //
    // action results
    //

    public void handleEvent(ResetBackupCodeResponseMessage msg) {
        // process this event only if it is in response to our own submit
        Object requestor = msg.getContext();
        // Only the errors are passed on to submit.
        if (requestor == this) {
            submit.showErrors(msg.getErrors());
        }

    }

}
