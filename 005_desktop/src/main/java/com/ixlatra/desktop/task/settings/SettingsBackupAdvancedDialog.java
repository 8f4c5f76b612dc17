/*
 * Shows five backup options from the shared config model in one dialog: deduplication mode,
 * compression mode, encryption, real-time file watching and open-file backup. Each option is a
 * combo or checkbox bound to its config value. `revert` loads the fields once the controls exist,
 * and `handleModelUpdate` refreshes them whenever the model changes. On OK the current config is
 * cloned, the unlocked field values are copied into the clone, and the clone is sent through
 * `Services.updateConfig` with this dialog as the context. The dialog closes only when a matching
 * `UpdateConfigResponseMessage` reports success, and the dispose listener unregisters it from both
 * `Services` and the model.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPMigFormBuilder;
import com.ixlatra.desktop.layout.CPMigLayout;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.renrilin.backup.BackupConfig;
import com.renrilin.backup.Compression;
import com.renrilin.backup.DataDeDuplication;
import com.renrilin.exception.DebugException;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.form.ConfigFormFieldCheckbox;
import com.renrilin.swt.form.ConfigFormFieldCombo;
import com.renrilin.swt.layout.FormEvent;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SettingsBackupAdvancedDialog extends CPDialog implements FormEvent.Listener, IModelObserver {
    private static final Logger log = Logger.getLogger(SettingsBackupAdvancedDialog.class.getName());

    private CPMigFormBuilder form;
    private ConfigFormFieldCombo dataDeDuplicationField;
    private ConfigFormFieldCombo compressionField;
    private ConfigFormFieldCheckbox encryptionField;
    private ConfigFormFieldCheckbox realtimeField;
    private ConfigFormFieldCheckbox backupOpenFilesField;
    private SubmitForm submit;

    public SettingsBackupAdvancedDialog(Shell parent) {
        super(parent, "Settings.Backup.Advanced");
    }

    @Override
    public Point getDefaultSize() {
        return new Point(400, 300);
    }

    @Override
    public void createControls(AppComposite app) {
        // Captured so the anonymous dispose listener can reach the dialog, since `this` inside it
        // would be the listener itself.
        final SettingsBackupAdvancedDialog self = this;
        final ConfigModel conf = ConfigModel.getInstance();
        final ServiceConfig sc = conf.getConfig();
        // Unregisters on dispose so neither the `Services` singleton nor the `ConfigModel`
        // singleton keeps calling into a disposed dialog.
        app.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                Services services = Services.getInstance();
                if (self.getListener() != null) {
                    services.removeListener(self.getListener());
                }
                conf.removeObserver(self);
            }
        });

        // Positional arguments make the string "45 15 15 15", so the first inset is 45 and the
        // other three are 15.
        String margins = String.format("%2$d %1$d %1$d %1$d", 15, 45);
        form = new CPMigFormBuilder(app, CPMigLayout.createForm().margins(margins).spacing("10 0"));
        form.layout().fill(true, true);

        form.addListeners(this);

        Label label;
        Combo dataDeDuplication;
        Combo compression;
        Button checkbox;

        label = form.createLabel("dataDeDuplication");
        form.layout(label).indent(15, 0);

        dataDeDuplication = form.createCombo("dataDeDuplication.values");
        dataDeDuplicationField = new ConfigFormFieldCombo(sc.serviceBackup.backup.dataDeDuplication, dataDeDuplication, new String[] { DataDeDuplication.AUTOMATIC.name(),
                DataDeDuplication.FULL.name(), DataDeDuplication.MINIMAL.name() });
        form.layout(dataDeDuplication).indent(-2, 2);

        label = form.createLabel("compression");
        form.layout(label).indent(15, 0);

        compression = form.createCombo("compression.values");
        compressionField = new ConfigFormFieldCombo(sc.serviceBackup.backup.compression, compression,
                new String[] { Compression.AUTOMATIC.name(), Compression.ON.name(), Compression.OFF.name() });
        form.layout(compression).indent(-2, 2);

        label = form.createLabel("encryption");
        form.layout(label).indent(15, 0);

        checkbox = form.createCheckbox();
        checkbox.setBackground(getBackgroundColor());
        encryptionField = new ConfigFormFieldCheckbox(sc.serviceBackup.backup.encryptionEnabled, checkbox);

        label = form.createLabel("realtime");
        form.layout(label).indent(15, 0);

        checkbox = form.createCheckbox();
        checkbox.setBackground(getBackgroundColor());
        realtimeField = new ConfigFormFieldCheckbox(sc.serviceBackup.backup.watchFiles, checkbox);

        label = form.createLabel("backupOpenFiles");
        form.layout(label).indent(15, 0);

        checkbox = form.createCheckbox();
        checkbox.setBackground(getBackgroundColor());
        backupOpenFilesField = new ConfigFormFieldCheckbox(sc.serviceBackup.backup.backupOpenFiles, checkbox);


        Label padding = form.createLabel();
        form.layout(padding).growy();

        padding = form.createLabel();
        form.layout(padding).growy().growx();

        submit = new SubmitForm(app, "button.ok", SubmitForm.CancelMode.CANCEL);
        form.layout(submit).span(2).growx();
        submit.addListeners(this);
        // Sets the OK button's initial state from the fields' modified flags; after that it is
        // updated on every `ModifyEvent`.
        submit.setEnabled(isModified());

        // Loads the current config values into all five fields with `update(true)`, whereas
        // model-change refreshes use `update(false)`.
        revert();

        // Registered last so `handleModelUpdate` cannot run before every field has been created.
        conf.addObserver(this);
    }

    private void revert() {
        dataDeDuplicationField.update(true);
        compressionField.update(true);
        encryptionField.update(true);
        realtimeField.update(true);
        backupOpenFilesField.update(true);
    }

    /**
     * Uses an exception to leave at the first modified field and log its name at FINEST. Any other
     * `Throwable` also counts as modified, so OK stays enabled when a check fails. The method
     * returns false only when all five fields report unmodified.
     */
    private boolean isModified() {
        try {
            if (dataDeDuplicationField.isModified()) {
                throw new SettingModifiedException("dataDeDuplicationField");
            }
            if (compressionField.isModified()) {
                throw new SettingModifiedException("compressionField");
            }
            if (encryptionField.isModified()) {
                throw new SettingModifiedException("encryptionField");
            }
            if (realtimeField.isModified()) {
                throw new SettingModifiedException("realtimeField");
            }
            if (backupOpenFilesField.isModified()) {
                throw new SettingModifiedException("backupOpenFilesField");
            }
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
        return false;
    }

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        // Nothing changed, so there is nothing to send and the dialog simply closes.
        if (!isModified()) {
            close();
            return;
        }

        // Clones the live config by an XML round trip so the edits never touch the model's own
        // object. If cloning fails, the error is logged and the dialog stays open with nothing
        // sent.
        ServiceConfig sc = new ServiceConfig();
        try {
            String xml = ConfigModel.getInstance().getConfig().toXmlString();
            sc.fromXml(xml);
        } catch (Exception e) {
            DebugException de = new DebugException("Unable to clone ServiceConfig.", e);
            log.log(Level.WARNING, "" + de.getMessage(), de);
            return;
        }

        BackupConfig bc = sc.serviceBackup.backup;
        // Locked fields are skipped, so the clone keeps the value already in the config for them.
        if (!dataDeDuplicationField.isLocked()) {
            bc.dataDeDuplication.setValue(dataDeDuplicationField.getValue());
        }
        if (!compressionField.isLocked()) {
            bc.compression.setValue(compressionField.getValue());
        }
        if (!encryptionField.isLocked()) {
            bc.encryptionEnabled.setValue(encryptionField.getValue());
        }
        if (!realtimeField.isLocked()) {
            bc.watchFiles.setValue(realtimeField.getValue());
        }
        if (!backupOpenFilesField.isLocked()) {
            bc.backupOpenFiles.setValue(backupOpenFilesField.getValue());
        }

        // The response listener is added before `updateConfig` is called so the reply cannot
        // arrive unheard. Passing `this` as the context lets
        // `handleEvent(UpdateConfigResponseMessage)` recognise its own reply.
        submit.setLoading();
        Services services = Services.getInstance();
        services.addListener(getListener(), UpdateConfigResponseMessage.class);
        services.updateConfig(sc, this);
    }

    @Override
    public void handleModelUpdate(ConfigModel model) {
        // Refreshes every field from the model after a change made elsewhere, passing false where
        // `revert` passes true.
        dataDeDuplicationField.update(false);
        compressionField.update(false);
        encryptionField.update(false);
        realtimeField.update(false);
        backupOpenFilesField.update(false);
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        submit.setEnabled(isModified());
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        close();
    }

    public void handleEvent(UpdateConfigResponseMessage msg) {
        Object requestor = msg.getContext();
        // Replies to requests made by other requestors are ignored, because only a message whose
        // context is this dialog belongs to its submit.
        if (requestor == this) {
            if (msg.isSuccess()) {
                // On success the returned XML becomes the model's config, which notifies
                // observers, and the dialog closes. On failure the errors are shown and the dialog
                // stays open.
                ConfigModel.getInstance().setConfig(msg.getConfigXml());
                close();
            } else {
                showErrors(msg.getErrors());
            }
        }

    }

    @Override
    public void showErrors(Collection<CPErrors.Error> errors) {
        // Clears the loading state set on submit so the user can retry after reading the errors.
        submit.reset();
        super.showErrors(errors);
    }
}
