/*
 * Builds the Account settings tab: a personal group (first and last name, email, and a
 * change-password button for non-LDAP users) and a license group (product, version, guid, key,
 * hosted line, and for channel partners the issuer and server address), followed by a link that
 * opens a browser. The constructor registers the tab as an observer of the user, license, config
 * and my-computer models, and the handleModelUpdate overloads copy model values into the widgets.
 * isModified compares the widgets with the models, save puts only the changed parts into the
 * submit event, and validate adds error codes. Form events go to the parent, which must implement
 * FormEvent.Listener; the password button sends a ChangePasswordEvent to listeners added through
 * addListeners.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.User;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.common.util.CPValidation;
import com.ixlatra.desktop.actions.LaunchBrowserAction;
import com.ixlatra.desktop.components.KeyText;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.CPText;
import com.renrilin.auth.ExpireLicense;
import com.renrilin.auth.ILicense;
import com.renrilin.event.IListener;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.LabeledText;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.renrilin.validation.rules.EmailRule;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

public class SettingsAccountTab extends AppComposite implements ISettingsTab {

    /**
     * The logger is named after SettingsPanel, so this tab's messages appear under the panel's
     * logger name.
     */
    private final static Logger log = Logger.getLogger(SettingsPanel.class.getName());

    /**
     * Width given to the name, product, version and guid labels, so the value column lines up
     * across both groups.
     */
    private static final int LABEL_WIDTH = 70;

    /**
     * Decides which widgets exist and which checks run: the issued-by and server-address rows
     * exist only when true, while the key row, the hosted line and the email format check apply
     * only when false.
     */
    private final boolean channelPartner;

    private final LicenseModel licenseModel;
    private final UserModel user;
    private final SocialNetworkModel social;
    private final ConfigModel config;

    private final CPGridFormBuilder form;
    private final Link accountLink;
    private final CPGridFormBuilder personalForm;
    private final CPGridFormBuilder nameForm;
    private final LabeledText firstName;
    private final LabeledText lastName;
    private final Text email;
    private final CPGridFormBuilder licenseForm;
    private final Label product;
    private final Label versionValue;
    private final Text guid;
    private final Label keyLabel;
    private final KeyText key;
    private final Label hostedLabel;
    private final Label issuedBy;
    private final Text serverAddress;

    /**
     * The parent is cast to FormEvent.Listener, so passing a parent that does not implement it
     * fails with a ClassCastException here.
     */
    public SettingsAccountTab(Composite tabFolder, AppComposite parent, UserModel user, LicenseModel licenseModel,
        ConfigModel config, SocialNetworkModel social, boolean channelPartner) {
        super(tabFolder, "Settings.Account", SWT.NONE);
        setLayout(new GridLayout());

        this.user = user;
        this.user.addObserver(this);
        this.licenseModel = licenseModel;
        this.licenseModel.addObserver(this);
        this.channelPartner = channelPartner;
        this.config = config;
        this.config.addObserver(this);
        this.social = social;
        // Observing my computer's model is what keeps the read-only guid field filled, through
        // handleModelUpdate(ComputerModel).
        this.social.getMyComputer().addObserver(this);

        // The parent panel listens to the form events
        FormEvent.Listener l = (FormEvent.Listener) parent;

        // Account Tab
        form = new CPGridFormBuilder(this);
        form.addListeners(l);

        // Mac gets a smaller top margin (5 instead of 15); the other three margins are the same on
        // every OS.
        final int topMargin = SystemProperties.isOs(Os.Macintosh) ? 5 : 15;
        form.layout().margin(15, topMargin, 15, -1).spacing(5, 5);

        // -------- Personal --------

        final StyleableGroup group = form.createStyleableGroup("personal");
        group.setFillColor(CPColor._CommonColor.WHITE);

        personalForm = new CPGridFormBuilder(group);
        personalForm.addListeners(l);
        personalForm.layout().columns(2);
        form.layout(group).fill(true, false);
        group.setTitleFont(CPFont.PORTLET_TITLE);
        group.setTitleColor(CPColor.PORTLET_TITLE);
        group.setBorderColor(CPColor.PORTLET_BORDER);
        group.setBorderWidth(1);

        group.setTitle(group.getString("title"));

        final Label nameLabel = personalForm.createLabel("name");
        personalForm.layout(nameLabel).size(LABEL_WIDTH, -1).align(SWT.DEFAULT, SWT.TOP);
        // On Mac the name label is moved down 6 so it lines up with the text of the labeled name
        // fields beside it.
        if (SystemProperties.isOs(Os.Macintosh)) {
            personalForm.layout(nameLabel).indentY(6);
        }

        // Name
        nameForm = (CPGridFormBuilder) personalForm.createForm(2);
        nameForm.addListeners(l);
        nameForm.layout().compact();
        personalForm.layout(nameForm).fill(true, false);
        firstName = nameForm.createLabeledText("firstName");
        nameForm.layout(firstName).fill(false, false).size(150, -1);
        lastName = nameForm.createLabeledText("lastName");
        nameForm.layout(lastName).fill(true, false);
        if (!SystemProperties.isOs(Os.Macintosh)) {
            nameForm.layout(lastName).indentX(CPLayout.SPACING_TEXT);
        }

        // Email
        personalForm.createLabel("email");
        email = personalForm.createTextInput();
        personalForm.layout(email).size(-1, -1).fill(true, false);

        // The LDAP check uses the singleton's own user, not the user passed to the constructor.
        // skip() leaves the label column empty, so the button sits under the email field.
        final UserModel me = SocialNetworkModel.getInstance().getMyUser();
        if (!me.isLdap()) {
            // No password change for LDAP users
            personalForm.skip();
            final Button changePassword = personalForm.createButton("changePassword");
            changePassword.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    sendEvent(new Event.ChangePasswordEvent(SettingsAccountTab.this));
                }
            });
        }

        // -------- License --------
        final StyleableGroup group1 = form.createStyleableGroup("license");
        group1.setFillColor(CPColor._CommonColor.WHITE);

        licenseForm = new CPGridFormBuilder(group1);
        licenseForm.addListeners(l);
        licenseForm.layout().columns(2);
        form.layout(group1).fill(true, false);
        group1.setTitleFont(CPFont.PORTLET_TITLE);
        group1.setTitleColor(CPColor.PORTLET_TITLE);
        group1.setBorderColor(CPColor.PORTLET_BORDER);
        group1.setBorderWidth(1);

        group1.setTitle(group1.getString("title"));

        final Label productLabel = licenseForm.createLabel("product");
        licenseForm.layout(productLabel).size(LABEL_WIDTH, -1);
        product = licenseForm.createLabel();

        final Label versionLabel = licenseForm.createLabel("version");
        licenseForm.layout(versionLabel).size(LABEL_WIDTH, -1);
        versionValue = licenseForm.createLabel();

        final Label guidLabel = licenseForm.createLabel("guid");
        licenseForm.layout(guidLabel).size(LABEL_WIDTH, -1);
        guid = licenseForm.createTextInputReadOnly();

        keyLabel = licenseForm.createLabel("key");
        // The key field is created directly on the license composite instead of through the
        // builder, so it gets the form listeners explicitly. Its row is shown or hidden in
        // handleModelUpdate(LicenseModel).
        key = new KeyText(licenseForm.getComposite());
        key.addListeners(l);

        // issuedBy stays null for non-partners, and refreshIssuedBy returns early in that case.
        if (channelPartner) {
            licenseForm.createLabel("issuedBy");
            issuedBy = licenseForm.createLabel();
        } else {
            issuedBy = null;
        }

        final AuthorityLocation authority = config.getConfig().servicePeer.authority.getValue();
        // If no authority is configured, the address is shown. Otherwise the authority's hide flag
        // decides. When serverAddress is null, handleModelUpdate(ConfigModel), isConfigModified,
        // save and validate all skip it.
        final boolean showAddress = authority != null ? !authority.isHideAddress() : true;
        if (channelPartner && showAddress) {
            licenseForm.createLabel("serverAddress");
            serverAddress = licenseForm.createTextInput(150);
        } else {
            serverAddress = null;
        }

        // The hosted line spans both columns because it has no label of its own.
        hostedLabel = licenseForm.createLabel();
        licenseForm.layout(hostedLabel).span(2);

        // On every OS except Linux, one cell of the outer form is skipped before the link is
        // placed.
        if (!SystemProperties.isOs(Os.Linux)) {
            form.skip();
        }

        // The text of the clicked link's target arrives in event.text and is opened through
        // LaunchBrowserAction run by ActionManager.
        accountLink = form.createLink("url");
        form.layout(accountLink).align(SWT.CENTER, SWT.DEFAULT);
        accountLink.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                ActionManager.run(new LaunchBrowserAction(event.text, true));
            }
        });
    }

    @Override
    public void handleModelUpdate(ConfigModel model) {
        if (serverAddress != null) {
            final AuthorityLocation authority = model.getConfig().servicePeer.authority.getValue();
            final String address = authority != null ? authority.getFullAddress() : null;
            if (LangUtils.hasValue(address)) {
                SWTUtil.setText(serverAddress, address);
            }
            serverAddress.setEnabled(!model.getConfig().servicePeer.authority.isLocked());
        }
    }

    @Override
    public void handleModelUpdate(ComputerModel model) {
        // String concatenation turns the guid into text whatever its type.
        final String name = model.getGuid() + "";
        guid.setText(name);
    }

    @Override
    public void handleModelUpdate(LicenseModel model) {
        String productName = model.getName();

        // Prefer the skin's product name for this reference id, if the skin has one.
        final String skinName = getString("Product." + model.getReferenceId());
        // A lookup result that both starts and ends with "!" is treated as having no skin entry,
        // so the model's name is kept. Any other result replaces it.
        if (!skinName.startsWith("!") || !skinName.endsWith("!")) {
            productName = skinName;
        }

        final String version = CPFormatter.formatVersionNumber(CPVersion.getVersion());

        final String activeLicenseName = licenseForm.getString("product.active", new Object[] { productName });
        SWTUtil.setText(product, activeLicenseName);

        // The key row is shown only to non-partners who hold an authorized license. include()
        // removes the row from the layout for everyone else.
        final boolean showKey = !this.channelPartner && licenseModel.isAuthorized();
        form.layout(key).include(showKey);
        form.layout(keyLabel).include(showKey);
        if (showKey) {
            key.setKey(licenseModel.getKey());

            if (licenseModel.isAuthorized()) {
                final ILicense license = licenseModel.getLicense();
                if (license instanceof ExpireLicense) {
                    final ExpireLicense expireLicense = (ExpireLicense) license;
                    final Long expireDate = expireLicense.getExpireDate();
                    if (expireDate != null) {
                        final long remaining = expireDate - Time.getNowInMillis();
                        // 25,920,000,000 ms = 300 × 86,400,000 ms per day. Blanking the key here
                        // does not mark the tab as modified, because isLicenseModified ignores an
                        // empty key.
                        if (remaining < 25920000000L) {
                            // Less than 300 days of expiration...
                            if (!expireLicense.isExpired()) {
                                String exp = CPText.getElapsedTimeString(remaining, true);
                                final String productNameExp = licenseForm.getString("product.expires", new Object[] { productName, exp });
                                product.setText(productNameExp);
                            }

                            // And the key will be blank
                            key.setKey("");
                        }
                    }
                }
            }
            // Target-only licenses never show their key, whatever their expiry.
            if (licenseModel.isTargetOnly()) {
                key.setKey("");
            }
        }

        versionValue.setText(version);

        // Hosted
        final boolean hostedVisible = !social.getCpc().isEmpty() && !channelPartner;
        licenseForm.layout(hostedLabel).include(hostedVisible);
        if (hostedVisible) {
            String hostSubscription = "";
            final String hostName = social.getCpc().getDisplayName();
            final ILicense license = licenseModel.getLicense();
            final CPRule.CPCLicenseState state = CPRule.getCPCLicenseState(license);
            if (state.equals(CPRule.CPCLicenseState.ACTIVE_SUBSCRIPTION)) {
                hostSubscription = licenseForm.getString("hosted.active");
            } else if (state.equals(CPRule.CPCLicenseState.ACTIVE_FREE_TRIAL)) {
                final ExpireLicense expireLicense = licenseModel.getFreeTrialLicense();
                final long remaining = expireLicense.getExpireDate() - Time.getNowInMillis();
                final String duration = CPText.getElapsedTimeString(remaining, true);
                hostSubscription = licenseForm.getString("hosted.freeTrial", new Object[] { duration });
            } else if (state.equals(CPRule.CPCLicenseState.EXPIRED_SUBSCRIPTION)) {
                hostSubscription = licenseForm.getString("hosted.expired");
            } else {
                hostSubscription = licenseForm.getString("hosted.freeTrialExpired");
            }
            String hostedText = licenseForm.getString("hosted", new Object[] { hostName, hostSubscription });

            hostedLabel.setText(hostedText);
        }
    }

    @Override
    public void handleModelUpdate(UserModel model) {
        if (user.isEmpty()) {
            return;
        }

        String fn = user.getFirstName() != null ? user.getFirstName() : "";
        firstName.setText(fn);

        String ln = user.getLastName() != null ? user.getLastName() : "";
        lastName.setText(ln);

        String e = user.getEmail() != null ? user.getEmail() : "";
        email.setText(e);

        // LDAP users can't change their email
        final UserModel me = SocialNetworkModel.getInstance().getMyUser();
        // The email field is editable only for non-LDAP users, which matches the rule that hides
        // the password button.
        email.setEnabled(!me.isLdap());

        // The issued-by text is refreshed only on user updates, because it depends on the user's
        // organization name.
        refreshIssuedBy();
    }

    /**
     * Shows the organization and CPC address that issued this computer, or only the CPC address if the user's
     * organization is not set.
     */
    private void refreshIssuedBy() {
        // Example: with organization name "X" and a CPC address, the localized issuedBy.value
        // pattern gets both values. With no organization, only the address is shown. With no CPC
        // address, the field stays empty.
        if (issuedBy == null) {
            return;
        }
        issuedBy.setText("");
        final String cpcAddress = social.getCpc().getFullAddress();
        if (LangUtils.hasValue(cpcAddress)) {
            final String orgName = user.getOrgName();
            if (LangUtils.hasValue(orgName)) {
                final String value = licenseForm.getString("issuedBy.value", new Object[] { orgName, cpcAddress });
                issuedBy.setText(value);
            } else {
                issuedBy.setText(cpcAddress);
            }
        }
    }

    @Override
    public boolean isModified() {
        // Uses |= instead of || so all three checks always run and each one can log its own
        // result.
        boolean modified = false;
        modified |= isUserModified();
        modified |= isLicenseModified();
        modified |= isConfigModified();
        return modified;
    }

    /**
     * Names are trimmed, and empty names become null so they compare equal to unset model values.
     * Email is lowercased and trimmed, so a change only in letter case or surrounding spaces does
     * not count as modified.
     */
    private boolean isUserModified() {
        boolean modified = false;
        String fname = firstName.getText().trim();
        if (!LangUtils.hasValue(fname)) {
            fname = null;
        }
        String lname = lastName.getText().trim();
        if (!LangUtils.hasValue(lname)) {
            lname = null;
        }
        String e = email.getText().toLowerCase().trim();

        modified |= !LangUtils.equals(fname, user.getFirstName());
        modified |= !LangUtils.equals(lname, user.getLastName());
        modified |= !LangUtils.equals(e, user.getEmail());

        if (modified) {
            // Only this method checks the log level before logging. The license and config checks
            // call finest directly.
            if (log.isLoggable(Level.FINEST)) {
                log.finest("User modifed");
            }
        }
        return modified;
    }

    private boolean isLicenseModified() {
        boolean modified = false;
        String inputKey = key.getKey(); // check the Key field (.equals method below handles nulls)
        final String modelKey = licenseModel.getKey();
        // An empty key never counts as a change, so a key that was blanked for display is never
        // sent in save.
        modified |= LangUtils.hasValue(inputKey) && !inputKey.equals(modelKey);

        if (modified) {
            log.finest("License modifed");
        }
        return modified;
    }

    private boolean isConfigModified() {
        boolean modified = false;
        if (serverAddress != null) {
            String inputAddress = serverAddress.getText().trim();
            final AuthorityLocation authority = config.getConfig().servicePeer.authority.getValue();
            // No authority: an empty field is no change, so the tab is not left modified.
            final String modelAddress = authority != null ? authority.getFullAddress() : "";
            modified |= !LangUtils.equals(inputAddress, modelAddress); // equals handles nulls
        }
        if (modified) {
            log.finest("Config modifed");
        }
        return modified;
    }

    @Override
    public void revert() {
        handleModelUpdate(config);
        handleModelUpdate(user);
        handleModelUpdate(licenseModel);
    }

    @Override
    public boolean isBackupDataLost() {
        return false;
    }

    @Override
    public void save(SettingsPanel.Event.SettingsSubmitEvent event) {
        if (user != null && !user.isEmpty()) {
            if (!isModified()) {
                // Don't create an empty event if there's no actual change.
                return;
            }
            if (isUserModified()) {
                User u = event.createUser();
                String fname = firstName.getText().trim();
                u.setFirstName(fname);
                String lname = lastName.getText().trim();
                u.setLastName(lname);
                String e = email.getText().toLowerCase().trim();
                u.setEmail(e);
            }
            if (isLicenseModified()) {
                String licKey = key.getKey(); // check the Key field
                event.setLicense(licKey);
            }
            if (isConfigModified()) {
                final ServiceConfig sc = event.createConfig();
                // The existing location is copied so its other properties are kept and only the
                // address is replaced. A locked authority is left unchanged even when the field
                // differs.
                if (serverAddress != null && !sc.servicePeer.authority.isLocked()) {
                    final AuthorityLocation oldLoc = sc.servicePeer.authority.getValue();
                    // With no authority yet, the typed address starts a new one.
                    final AuthorityLocation newLoc = oldLoc != null ? AuthorityLocation.copy(oldLoc)
                            : new AuthorityLocation();
                    newLoc.setAddress(serverAddress.getText().trim());
                    sc.servicePeer.authority.setValue(newLoc);
                }
            }
            return;
        }
        // This is reached only when there is no user or the user is empty. With assertions
        // disabled, save then does nothing.
        assert false : "Can't save until we have a user object.";
    }

    @Override
    public void validate(Set<CPErrors.Error> errors) {
        if (user != null && !user.isEmpty()) {
            String e = SWTUtil.getText(email).toLowerCase();
            String licKey = key.getKey(); // check the Key field
            if (!LangUtils.hasValue(e) || !channelPartner && !EmailRule.isValidEmail(e)) {
                errors.add(new CPErrors.Error(1002, new String[0]));
            }
            if (!this.channelPartner && LangUtils.hasValue(licKey) && !CPValidation.isValidRegistrationKey(licKey)) {
                errors.add(new CPErrors.Error(11001, new String[0]));
            }
            if (serverAddress != null && !LangUtils.hasValue(serverAddress.getText())) {
                errors.add(new CPErrors.Error(11002, new String[0]));
            }
            return;
        }
        assert false : "Can't save until we have a user object.";
    }

    /**
     * Each listener is registered only for ChangePasswordEvent, the one event this tab sends
     * itself.
     */
    public void addListeners(IListener... listeners) {
        for (IListener l : listeners) {
            addListener(l, Event.ChangePasswordEvent.class);
        }
    }

    public interface Event {

        public static interface Listener {
            public void handleEvent(ChangePasswordEvent event);
        }

        /**
         * Carries only its source, the tab. Listeners must open the password dialog themselves.
         */
        static class ChangePasswordEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = 687381027496378732L;

            public ChangePasswordEvent(Object source) {
                super(source);
            }
        }
    }
}
