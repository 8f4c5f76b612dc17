package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.common.User;
import com.ixlatra.common.config.RunWindow;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.desktop.actions.ShowSettingsAction;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.events.TaskEvent;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPFormBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.task.TaskPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.exception.DebugException;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.ControlChangeListener;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * Settings task panel hosting five tabs. Save validates the tabs, collects their changes into one
 * SettingsSubmitEvent and sends it. Replies come back through incrementResponses and showErrors.
 * It also runs the license-transfer yes/no prompt.
 */
public class SettingsPanel extends TaskPanel implements FormEvent.Listener, ControlChangeListener,
        SettingsAccountTab.Event.Listener {

    private static final Logger log = Logger.getLogger(SettingsPanel.class.getName());

    public interface Event {
        public class ShowPanelEvent extends TaskEvent {
            private static final long serialVersionUID = -1750743718094612504L;

            public ShowPanelEvent() {
                super(null);
            }
        }

        public interface Listener {
            public void handleEvent(SettingsSubmitEvent event);
        }

        /**
         * Holds clones of the config, user and computer. getConfig, getUser and getComputer return
         * null until some tab calls the matching create method, so null means no tab changed that
         * object.
         */
        public class SettingsSubmitEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = -2131269977101121032L;

            private ServiceConfig config = null;
            private User user = null;
            private Computer computer;
            private String license;
            private boolean confirmed;
            private String currentPasswordHash;
            private String newPassword;
            private Boolean privateDataPassword;
            private String dataPassword;

            private final ServiceConfig clonedConfig;
            private final User clonedUser;
            private final Computer clonedComputer;

            private SettingsSubmitEvent(Object source, ServiceConfig config, User user, Computer computer) {
                super(source);
                assert config != null;
                assert user != null;
                assert computer != null;
                this.clonedConfig = config;
                this.clonedUser = user;
                this.clonedComputer = computer;
            }

            public ServiceConfig getConfig() {
                return config;
            }

            /**
             * The first call adopts the clone, and later calls return the same object, so every
             * tab writes into one config.
             */
            public ServiceConfig createConfig() {
                if (config == null) {
                    config = clonedConfig;
                }
                return config;
            }

            public void changePassword(String currentHash, String neww) {
                this.currentPasswordHash = currentHash;
                this.newPassword = neww;
            }

            public User getUser() {
                return user;
            }

            public User createUser() {
                if (user == null) {
                    user = clonedUser;
                }
                return user;
            }

            public Computer getComputer() {
                return computer;
            }

            public Computer createComputer() {
                if (computer == null) {
                    computer = clonedComputer;
                }
                return computer;
            }

            public void setLicense(String lic) {
                this.license = lic;
            }

            public String getLicenseKey() {
                return license;
            }

            /**
             * For the situation where a license key has been used for a different computer, this confirmed value
             * tells us that the license key computer name popup was confirmed
             */
            public boolean isLicenseConfirmed() {
                return confirmed;
            }

            /**
             * For the situation where a license key has been used for a different computer, this confirmed value
             * tells us that the license key computer name popup was confirmed
             */
            public void setLicenseConfirmed(boolean confirmed) {
                this.confirmed = confirmed;
            }

            public String getCurrentPasswordHash() {
                return currentPasswordHash;
            }

            public String getNewPassword() {
                return newPassword;
            }

            public boolean hasDataPassword() {
                return LangUtils.hasValue(dataPassword);
            }

            public void setDataPassword(String password, boolean privatee) {
                this.dataPassword = password;
                this.privateDataPassword = privatee;
            }

            public String getDataPassword() {
                return dataPassword;
            }

            public boolean isPrivateDataPassword() {
                // Null, meaning never set, counts as not private.
                return (privateDataPassword == null) ? false : privateDataPassword;
            }
        }

    }

    /**
     * The order must match the order the tabs are added in the constructor, because selectTab uses
     * the ordinal as the tab index.
     */
    public static enum Tabs {
        GENERAL, BACKUP, ACCOUNT, SECURITY, NETWORK;
    }

    public static interface Validation {
        public static final int MIN_DAYS = 1;
        public static final int MAX_DAYS = Integer.MAX_VALUE;
        public static final int MIN_MINUTES = 1;
        public static final int MAX_MINUTES = 999;
    }

    private final AppModel appModel;

    private final TabFolder tabFolder;
	private SettingsAccountTab accountTab;
    private final List<ISettingsTab> tabs = new ArrayList<ISettingsTab>();

    private final SubmitForm submitForm;
    /**
     * ConfigChangeObserver sets this on every config update and handleModelUpdate clears it. While
     * it is set, edits do not refresh the submit row.
     */
    private boolean ignoreChanges;
    private boolean transferPrompt;

    /**
     * Set to 0 by save, raised once for each expected reply and lowered by each showErrors call.
     * Errors are shown only once it is no longer above 0.
     */
    private int responses = 0;
    private final Collection<CPErrors.Error> responseErrors = new ArrayList<CPErrors.Error>();
    private String responseLicenseKeyComputerName;

    public SettingsPanel(Composite parent) {
        super(parent, "Settings", "button_task_settings", false);
        this.appModel = AppModel.getInstance();
        appModel.getConfigModel().addObserver(new ConfigChangeObserver());
        final CPFormBuilder form = new CPFormBuilder(this);
        form.layout().margin(15, 1, 15, 15).spacing(0);

        tabFolder = new TabFolder(this, SWT.TOP);

        submitForm = form.createSubmitRow("button.save");
        submitForm.addListeners(this);

        SettingsGeneralTab basicTab = new SettingsGeneralTab(tabFolder, this);
        TabItem item = new TabItem(tabFolder, SWT.NONE);
        String name = getString(basicTab.getId());
        item.setText(name);
        item.setControl(basicTab);
        tabs.add(basicTab);

        SettingsBackupTab backupTab = new SettingsBackupTab(tabFolder, this, appModel);
        item = new TabItem(tabFolder, SWT.NONE);
        name = getString(backupTab.getId());
        item.setText(name);
        item.setControl(backupTab);
        tabs.add(backupTab);

		accountTab = new SettingsAccountTab(tabFolder, this,
				appModel.getSocial().getMyUser(),
				appModel.getLicenseModel(),
				appModel.getConfigModel(), appModel.getSocial(), appModel.isProClient());
        accountTab.addListeners(getListener());
        item = new TabItem(tabFolder, SWT.NONE);
        name = getString(accountTab.getId());
        item.setText(name);
        item.setControl(accountTab);
        tabs.add(accountTab);

        SettingsSecurityTab securityTab = new SettingsSecurityTab(tabFolder, this, appModel);
        item = new TabItem(tabFolder, SWT.NONE);
        name = getString(securityTab.getId());
        item.setText(name);
        item.setControl(securityTab);
        tabs.add(securityTab);

        SettingsNetworkTab networkTab = new SettingsNetworkTab(tabFolder, this, appModel);
        item = new TabItem(tabFolder, SWT.NONE);
        name = getString(networkTab.getId());
        item.setText(name);
        item.setControl(networkTab);
        tabs.add(networkTab);

        // general tab needs to connect to the backup tab for scan time control
        basicTab.setScanTimeControl(backupTab.getScanTimeControl());

        // Index 0 is the general tab, matching Tabs.GENERAL.
        tabFolder.setSelection(0);
        form.layout(tabFolder).leftEdge().topEdge().rightEdge().down(submitForm);
        form.layout(submitForm).leftEdge().rightEdge().bottomEdge();

        if (SystemProperties.isOs(Os.Windows)) {
            // place a whitebox over the form that has a double border then is terminated by tabFolder
            final AppComposite whiteBox = form.createChild("whiteBox", SWT.NONE);
            form.layout(whiteBox).whiteBox(tabFolder, CPColor.BACKGROUND);
        }

        // The panel registers itself after the tabs are built, because handleModelUpdate works on
        // submitForm and the tabs.
        appModel.getConfigModel().addObserver(this);

        form.addListeners(this);

        layout(true, true);
    }

    public class ConfigChangeObserver implements IModelObserver {
        @Override
        public void handleModelUpdate(ConfigModel model) {
            ignoreChanges = true;
        }
    }

    public void selectTab(Tabs tab) {
        tabFolder.setSelection(tab.ordinal());
    }

    /**
     * Reloads every tab from its models, drops any pending transfer prompt and recomputes the
     * submit row.
     */
    public void revert() {
        for (ISettingsTab tab : tabs) {
            tab.revert();
        }
        handleModelUpdate(appModel.getConfigModel());
        this.transferPrompt = false;
        handleFormChanged();
    }

    /**
     * Submit is enabled only when some tab is modified, and the data-loss warning takes precedence
     * over a plain reset.
     */
    private void handleFormChanged() {
        final boolean modified = isModified();
        submitForm.setEnabled(modified);
        if (modified) {
            if (isBackupDataLost()) {
                submitForm.showWarning("warning.dataLost");
            } else {
                submitForm.reset();
            }
        }
    }

    private boolean isBackupDataLost() {
        for (ISettingsTab tab : tabs) {
            if (tab.isBackupDataLost()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void handleModelUpdate(ConfigModel model) {
        // A config update that arrives while saving is taken as that save succeeding.
        if (submitForm.isLoading()) {
            submitForm.showSuccess();
        }
        ignoreChanges = false;
        updateSubmitForm();
        layout(true, true);
    }

    /**
     * Save runs in this order: validate the tabs, clone the config, let each tab write into the
     * event, check the schedule, then send.
     */
    private void save() {

        // setup the submission responses
        this.responses = 0;
        this.responseErrors.clear();
        this.responseLicenseKeyComputerName = null;

        // validate
        Set<CPErrors.Error> errors = new HashSet<CPErrors.Error>();
        for (ISettingsTab tab : tabs) {
            tab.validate(errors);
        }
        if (!errors.isEmpty()) {
            showErrors(errors, null);
            return;
        }

        Event.SettingsSubmitEvent event = null;
        ServiceConfig sc = new ServiceConfig();
        try {
            // The clone is made through an XML round trip so the tabs write into a copy and not
            // the live config. If the clone fails, the save is abandoned with only a log entry.
            final String xml = appModel.getConfigModel().getConfig().toXmlString();
            sc.fromXml(xml);
        } catch (Exception e) {
            DebugException de = new DebugException("Unable to clone ServiceConfig.", e);
            log.log(Level.WARNING, "" + de.getMessage(), de);
            return;
        }

        User user = (User) appModel.getSocial().getMyUser().getUserObject().clone();
        Computer computer = (Computer) appModel.getSocial().getMyComputer().getComputerObject().clone();
        event = new Event.SettingsSubmitEvent(this, sc, user, computer);
        // for the situation where a license key has been used for a different computer, this confirmed value tells us that the license
        // key computer name popup was confirmed
        event.setLicenseConfirmed(this.transferPrompt);

        // gather the data to be saved
        for (ISettingsTab tab : tabs) {
            tab.save(event);
        }

        // validate
        if (event.getConfig() != null) {
            final RunWindow window = event.getConfig().serviceBackup.backupRunWindow.getValue();
            final String scanTime = event.getConfig().serviceBackup.backup.scanTime.getValue();
            if (!CPRule.isScanTimeWithinBackupSchedule(window, scanTime)) {
                errors.add(new CPErrors.Error(12005));
            }
            if (!errors.isEmpty()) {
                showErrors(errors, null);
                return;
            }
        }

        // prepare form
        submitForm.setLoading();
        sendEvent(event);
    }

    public void loading() {
        submitForm.setLoading();
    }

    /**
     * Skipped while ignoreChanges is set. Otherwise any edit cancels a pending transfer prompt and
     * restores the normal button labels.
     */
    private void updateSubmitForm() {
        if (ignoreChanges) {
            return;
        }
        transferPrompt = false;
        submitForm.setSubmitButtonName("button.save");
        submitForm.resetCancelButtonName();
        handleFormChanged();
    }

    /**
     * For the situation where a license key has been used for a different computer, present a yes/no prompt with
     * that computer name
     * 
     * @param licenseKeyComputerName
     */
    private void showTransferLicensePrompt(String licenseKeyComputerName) {
        // set a flag saying we have a prompt for transferring the license
        transferPrompt = true;
        // change the button names
        submitForm.setSubmitButtonName("button.no");
        submitForm.setCancelButtonName("button.yes");
        // use the existing warning facilities to show the error prompt with the license key computer name
        submitForm.showWarning(accountTab.getId() + ".license.transferPrompt", licenseKeyComputerName);
        // ensure the yes/no buttons are enabled right away (not waiting for the user to change something in the form)
        submitForm.setEnabled(true);
        layout(true, true);
    }

    /**
     * This method will test if the form has unsaved changes or not
     */
    public boolean isModified() {
        // examine all of the tabs to see if changes have been made and not saved
        for (ISettingsTab tab : tabs) {
            if (tab.isModified()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first hide with unsaved changes shows a warning and refuses. A hide while any warning is
     * showing, including the data-loss warning, reverts and allows it.
     */
    @Override
    public boolean hide() {
        // if there were modifications and they are not saved
        if (isModified()) {
            // Revert and exit, or stay and save
            if (!submitForm.isWarning()) {
                submitForm.showWarning("save.warning");
                return false;
            }
            revert();
        }
        return true;
    }

    @Override
    public void onShow(IEvent event) {
        // Reverting first means the tabs show current model values every time the panel opens.
        revert();
        super.onShow(event);

        // if we are given an action, select its tab
        if (event instanceof ShowSettingsAction) {
            ShowSettingsAction action = (ShowSettingsAction) event;
            selectTab(action.getTab());
        }
    }

    @Override
    public Class getEventClass() {
        return Event.ShowPanelEvent.class;
    }

    @Override
    public void modifyText(ModifyEvent e) {
        updateSubmitForm();
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent e) {
        updateSubmitForm();
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // A DateTime change re-checks modification directly. This bypasses ignoreChanges and
        // leaves a pending transfer prompt in place.
        if (e.widget instanceof DateTime) {
            handleFormChanged();
        } else {
            updateSubmitForm();
        }
    }

    @Override
    public void handleModify(TypedEvent e) {
        if (ignoreChanges) {
            return;
        }
        updateSubmitForm();
    }

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        // if we are not prompting for a license transfer then save any modified settings
        // otherwise the "No" button was clicked, so revert the settings
        if (!transferPrompt) {
            save();
        } else {
            revert();
        }
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        updateSubmitForm();
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        // if we are not prompting for a license transfer then discard any modified settings
        // otherwise record the "Yes" button click by saving the current settings
        if (!transferPrompt) {
            revert();
		} else {
			save();
		}
	}

    @Override
    public void addListener(IListener l) {
        // Listeners are registered only for SettingsSubmitEvent.
        this.addListener(l, Event.SettingsSubmitEvent.class);
    }

    public void incrementResponses() {
        this.responses++;
    }

    /**
     * Called once per reply, and also directly by save for local validation errors. Example: with
     * responses at 2, the first call drops it to 1 and returns, and the second drops it to 0 and
     * shows everything gathered. After a local validation failure save has set responses to 0, so
     * the call makes it -1 and shows the errors at once.
     */
    public void showErrors(final Collection<CPErrors.Error> errors, final String licenseKeyComputerName) {
        // save the license key computer name if there is one
        if (LangUtils.hasValue(licenseKeyComputerName)) {
            this.responseLicenseKeyComputerName = licenseKeyComputerName;
        }

        // add the latest errors to the response collection
        this.responseErrors.addAll(errors);

        // wait for all model change responses before showing errors
        this.responses--;
        if (responses > 0) {
            return;
        }

        // deal with special error code for transferring the license which takes over the previous error handling
        if (responseErrors.contains(new CPErrors.Error(6002))) {

            // Simplest case, the transfer hint is the only error so prompt to confirm the transfer
            if ((responseErrors.size() == 1) && LangUtils.hasValue(responseLicenseKeyComputerName)) {
                showTransferLicensePrompt(responseLicenseKeyComputerName);
                return;
            } else {
                // There were other causes of errors to be handled along with the license key transfer hint so just remove it
                responseErrors.remove(new CPErrors.Error(6002));
            }
        }

        // if there are no errors (excluding the license key hint dealt with above) reload the settings from the model
        if (responseErrors.isEmpty()) {
            // Reload only on full success, so the user's edits stay in place while errors are
            // displayed.
            revert();
        }

        updateSubmitForm();
        submitForm.showErrors(responseErrors);
    }

    // Select security tab if user chooses change password from account settings tab
    @Override
    public void handleEvent(SettingsAccountTab.Event.ChangePasswordEvent event) {
        selectTab(Tabs.SECURITY);
    }
}
