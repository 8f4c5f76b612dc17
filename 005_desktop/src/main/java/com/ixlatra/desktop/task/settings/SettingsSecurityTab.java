/*
 * Builds the Security settings tab, which holds a require-password-at-login checkbox, a private
 * data password checkbox and, for non-LDAP users, a group for changing the account password. The
 * constructor registers the tab as an observer of four models, and the handleModelUpdate overloads
 * copy model state into the controls. isModified compares the controls against the config and
 * system models. validate and save both return early when isModified reports no change. A data
 * password typed into the dialog is held in privateDataPasswordValue until save passes it to the
 * submit event or a SystemModel update discards it.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.alert.MissingDataPassword;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.util.CPValidation;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPMigFormBuilder;
import com.ixlatra.desktop.layout.CPMigLayout;
import com.ixlatra.desktop.model.AlertsListModel;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.SystemModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.renrilin.config.ConfigItem;
import com.renrilin.crypto.StringHasher;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.PasswordPrompt;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SettingsSecurityTab extends AppComposite implements ISettingsTab {
    private static final Logger log = Logger.getLogger(SettingsSecurityTab.class.getName());

    /**
     * Lets the private data password checkbox and its label be shown or hidden together through
     * layout().include, as done by showPrivateDataPassword and the LicenseModel update.
     */
    private static enum ControlGroup {
        PrivateDataPassword
    };

    private final ConfigModel serviceConfig;
    private final SystemModel system;
    private final LicenseModel license;

    private final AlertsListModel alertsModel;

    private final CPGridFormBuilder form;
    private final CPMigFormBuilder passwordForm;

    private final Label currentPasswordLabel;
    private final Text currentPassword;
    private final Label newPasswordLabel;
    private final PasswordPrompt newPassword;

    private final Button loginRequirePassword;
    private final Button privateDataPassword;

    /**
     * Result of the last DataPasswordDialog, or null after a SystemModel update; save forwards it
     * only when the checkbox differs from the system's current data-password state.
     */
    private String privateDataPasswordValue;

    public SettingsSecurityTab(Composite tabFolder, AppComposite parent, AppModel appModel) {
        super(tabFolder, "Settings.Security", SWT.NULL);

        this.serviceConfig = appModel.getConfigModel();
        this.serviceConfig.addObserver(this);

        this.system = appModel.getSystem();
        this.system.addObserver(this);

        this.license = appModel.getLicenseModel();
        this.license.addObserver(this);

        this.alertsModel = appModel.getAlertsListModel();
        this.alertsModel.addObserver(this);

        final SettingsSecurityTab self = this;
        // The parent must implement FormEvent.Listener or this cast throws; it receives modify
        // events from both forms and from the checkbox handler below.
        final FormEvent.Listener l = (FormEvent.Listener) parent;
        this.form = new CPGridFormBuilder(this);
        form.addListeners(new FormEvent.Listener[] { l });
        int topMargin = SystemProperties.isOs(Os.Macintosh) ? 5 : 15;
        this.form.layout().columns(2).margin(15, topMargin, 15, -1).spacing(5, 5);

        this.loginRequirePassword = this.form.createCheckbox();
        // These initial selections stand only until revert or a model update loads the real
        // values.
        this.loginRequirePassword.setSelection(true);
        Label lbl = this.form.createLabel("loginRequirePassword");
        this.form.layout(lbl).fill(true, false);

        this.privateDataPassword = this.form.createCheckbox();
        this.privateDataPassword.setSelection(true);
        this.privateDataPassword.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Unchecking when no data password exists has nothing to turn off, so no dialog
                // opens and no modify event fires; checking, or unchecking while one exists,
                // always opens the dialog.
                if (!self.privateDataPassword.getSelection() && !self.system.isDataPassword()) {
                    return;
                }
                boolean privatee = self.privateDataPassword.getSelection();

                DataPasswordDialog messageBox = new DataPasswordDialog(self.getShell(), self.license.getPassword(),
                        privatee);

                messageBox.open();
                String result = messageBox.getResult();
                // An empty result means the dialog was cancelled, so the checkbox is put back to
                // the system state; the result is still stored and the event still fires, and
                // isModified then finds no difference for this checkbox.
                if (!LangUtils.hasValue(result)) {
                    //dlg cancelled - return to previous value
                    self.privateDataPassword.setSelection(self.system.isDataPassword());
                }
                self.privateDataPasswordValue = result;
                // The event source is the anonymous listener, not the tab.
                FormEvent.ModifyEvent evt = new FormEvent.ModifyEvent(this);
                l.handleEvent(evt);
            }
        });
        lbl = this.form.createLabel("privateDataPassword");
        this.form.layout(lbl).fill(true, false);
        this.form.layout().addGroupControls(ControlGroup.PrivateDataPassword,
                                             new Control[] { this.privateDataPassword, lbl });

        // Two skips leave one empty row of the two-column grid before the password group.
        form.skip();
        form.skip();

        UserModel me = SocialNetworkModel.getInstance().getMyUser();
        // LDAP users get no password group: all five password fields stay null, and every later
        // use guards on currentPassword or passwordForm being non-null.
        if (!me.isLdap()) {
            StyleableGroup group = this.form.createStyleableGroup("password");
            group.setFillColor(CPColor.BACKGROUND);
            this.passwordForm = new CPMigFormBuilder(group);
            this.passwordForm.addListeners(new FormEvent.Listener[] { l });
            this.form.layout(group).fill(true, false).span(2);
            group.setTitleFont(CPFont.PORTLET_TITLE);
            group.setTitleColor(CPColor.PORTLET_TITLE);
            group.setBorderColor(CPColor.PORTLET_BORDER);
            group.setBorderWidth(1);
            group.setTitle(group.getString("title"));

            this.currentPasswordLabel = this.passwordForm.createLabel("currentPassword");
            this.currentPassword = this.passwordForm.createPasswordInput();
            // Both password inputs are capped at 128 characters.
            new TextFilter(this.currentPassword).setMaxChars(128);
            this.newPasswordLabel = this.passwordForm.createLabel("newPassword");
            this.newPassword = this.passwordForm.createPasswordPrompt();
            this.newPassword.setMaxChars(128);
            this.newPassword.setFont(CPFont.DEFAULT, CPFont.SMALL);
            this.newPassword.clear();
        } else {
            this.passwordForm = null;
            this.currentPasswordLabel = null;
            this.currentPassword = null;
            this.newPasswordLabel = null;
            this.newPassword = null;
        }
    }

    @Override
    public void setVisible(boolean visible) {
        // The MiG constraints are reapplied each time the tab is shown, followed by a full
        // relayout of the descendants.
        super.setVisible(visible);
        if (visible) {
            layoutControls();
            layout(true, true);
        }
    }

    public void layoutControls() {
        if (this.passwordForm != null) {
            // Two-column MiG rows, label then field: labels have a 75-pixel minimum, the
            // new-password prompt a 200-pixel minimum, and both inputs grow horizontally.
            this.passwordForm.layout().set(new CPMigLayout()).rows("").wrap(2).fill(true, false);
            this.passwordForm.layout(this.currentPasswordLabel).size("75:pref", null);
            this.passwordForm.layout(this.currentPassword).clear().growx().margin(null, "100", null, null);
            this.passwordForm.layout(this.newPasswordLabel).size("75:pref", null).align(null, "top");
            // On Mac the new-password label gets an extra margin of 8.
            if (SystemProperties.isOs(Os.Macintosh)) {
                this.passwordForm.layout(this.newPasswordLabel).margin(null, null, "8", null);
            }
            this.passwordForm.layout(this.newPassword).size("200:pref", null).growx();
        }
    }

    @Override
    public void revert() {
        if (this.currentPassword != null) {
            this.currentPassword.setText("");
            this.newPassword.clear();
        }
        // Reloading from both models also clears any pending data password value, so a cancelled
        // edit cannot reach save.
        handleModelUpdate(this.serviceConfig);
        handleModelUpdate(this.system);
        layout(true, true);
    }

    public void handleModelUpdate(SystemModel model) {
        this.privateDataPassword.setSelection(model.isDataPassword());
        // Dropping the pending value keeps a dialog password from being applied after the system
        // state changes underneath it.
        this.privateDataPasswordValue = null;
        showPrivateDataPassword();
        layout(true, true);
    }

    public boolean isBackupDataLost() {
        return false;
    }

    @Override
    public void validate(Set<CPErrors.Error> errors) {
        // validate checks anything only when the tab reports a change.
        if (!isModified()) {
            return; // no changes
        }

        if (this.currentPassword != null) {
            String currentPasswd = this.currentPassword.getText().trim();
            // An empty current password skips all checks, even if a new password was typed;
            // isModified then reports no password change either.
            if (LangUtils.hasValue(currentPasswd)) {
                String newPasswd = this.newPassword.getPassword();
                // there is data, so validate it
                if (!StringHasher.checkPassword(currentPasswd, this.license.getPassword())) {
                    errors.add(new CPErrors.Error(7000));
                } else if (!CPValidation.isValidPassword(newPasswd)) {
                    errors.add(new CPErrors.Error(1003));
                }
            }
        }
    }

    @Override
    public void save(SettingsPanel.Event.SettingsSubmitEvent event) {
        if (!isModified()) {
            return; // no changes
        }

        if (this.currentPassword != null) {
            String currentPasswd = this.currentPassword.getText().trim();
            if (LangUtils.hasValue(currentPasswd)) {
                String newPasswd = this.newPassword.getPassword();
                // The current password is hashed with the salt taken from the stored license
                // password hash, so the event carries a hash in the same form, while the new
                // password is passed as typed.
                byte[] salt = StringHasher.C42.getSalt(this.license.getPassword());
                String currentHash = StringHasher.C42.hash(currentPasswd, salt);
                event.changePassword(currentHash, newPasswd);
            }
        }

        ServiceConfig sc = event.createConfig();
        // The checkbox is disabled when the autoLogin config item is locked, so a locked setting
        // is never written back.
        if (this.loginRequirePassword.isEnabled()) {
            // this is the opposite of what is expected because the SWT checkbox indicates require-password but the config indicates auto-log-on.
            if (this.loginRequirePassword.getSelection()) {
                sc.serviceUI.autoLogin.setValue(false);
            } else {
                sc.serviceUI.autoLogin.setValue(true);
            }
        }
        if (this.privateDataPassword.getSelection() != this.system.isDataPassword()) {
            // The selection can differ from the system state only after the dialog returned a
            // value, because a cancel restores the selection.
            assert (LangUtils.hasValue(this.privateDataPasswordValue));
            event.setDataPassword(this.privateDataPasswordValue, this.privateDataPassword.getSelection());
        }
    }

    /**
     * The passwords are only modified if there is a current password and there is also a new password. Updating it
     * otherwise cannot cause a save. You must have the current password to enter a new one.
     */
    public boolean isModified() {
        // A login-checkbox mismatch is signalled by throwing and is caught below as "modified".
        // Any other failure, such as an unreadable config, also returns true. Example: checkbox
        // selected and autoLogin false gives true != true, which is no change.
        try {
            boolean autoLogin = this.serviceConfig.getConfig().serviceUI.autoLogin.getValue();
            // this is the opposite of what is expected because the SWT checkbox indicates require-password but the config indicates auto-log-on.
            if (this.loginRequirePassword.getSelection() != !autoLogin) {
                throw new SettingModifiedException("loginRequirePassword");
            }
            boolean modified = false;
            if (this.currentPassword != null) {
                String currentPasswd = this.currentPassword.getText().trim();
                String newPasswd = this.newPassword.getPassword();
                // A password change counts only when both the current and the new password fields
                // have values.
                modified |= LangUtils.hasValue(currentPasswd) && LangUtils.hasValue(newPasswd);
            }
            modified |= this.privateDataPassword.getSelection() != this.system.isDataPassword();
            return modified;
        } catch (Throwable e) {
            if (log.isLoggable(Level.FINER)) {
                log.finer(e.getMessage());
            }
            return true;
        }
    }

    public void handleModelUpdate(ConfigModel model) {
        ServiceConfig sc = this.serviceConfig.getConfig();
        ConfigItem<Boolean> autoLogin = sc.serviceUI.autoLogin;
        // this is the opposite of what is expected because the SWT checkbox indicates require-password but the config indicates auto-log-on.
        this.loginRequirePassword.setSelection(!autoLogin.getValue());
        // A locked config item disables the checkbox but still shows its value.
        this.loginRequirePassword.setEnabled(!autoLogin.isLocked());
        showPrivateDataPassword();
        layout(true, true);
    }

    public void handleModelUpdate(AlertsListModel model) {
        boolean missingDataPassword = alertsModel.isAlert(MissingDataPassword.GUID);
        // While a MissingDataPassword alert is raised, the data password checkbox cannot be
        // toggled.
        this.privateDataPassword.setEnabled(!missingDataPassword);
    }

    public void handleModelUpdate(LicenseModel model) {
        ServiceConfig sc = this.serviceConfig.getConfig();
        boolean disableDataPassword = sc.serviceBackup.disableDataPassword.getValue();
        // The group stays visible if the config allows data passwords or one is already set, and
        // hides for target-only licenses. Example: disableDataPassword true with no data password
        // set hides it; the same with one set shows it.
        boolean include = !disableDataPassword || system.isDataPassword();
        include = include && !model.isTargetOnly();
        this.form.layout().include(include, ControlGroup.PrivateDataPassword);
    }

    private void showPrivateDataPassword() {
        ServiceConfig sc = this.serviceConfig.getConfig();
        boolean disableDataPassword = sc.serviceBackup.disableDataPassword.getValue();
        boolean include = !disableDataPassword || system.isDataPassword();
        include = include && !license.isTargetOnly();
        this.form.layout().include(include, ControlGroup.PrivateDataPassword);
    }
}
