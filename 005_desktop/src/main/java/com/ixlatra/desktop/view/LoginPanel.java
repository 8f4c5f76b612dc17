/*
 * Builds the SWT panel where a user either registers a new account or signs in to an existing one,
 * and turns what they enter into events for listeners. Two radio buttons choose between the
 * registration form and the login form, and reset() redraws the titles, visible forms, enabled
 * fields and submit button from the LicenseModel whenever the model changes or the choice flips.
 * Registration sends a LoginFormSubmitEvent at once. Login first sends a PasswordSaltRequestEvent;
 * setPasswordSalt must then be called with the answer, which stores salt, saltEmail and the ldap
 * flag and resubmits, so the login event carries either a salted hash or, after showErrors
 * retries, the plain password. The attempts counter limits these automatic retries.
 */
package com.ixlatra.desktop.view;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.User;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.util.CPValidation;
import com.ixlatra.desktop.components.KeyText;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.Errors;
import com.ixlatra.service.CPText;
import com.renrilin.auth.PasswordUtil;
import com.renrilin.crypto.StringHasher;
import com.renrilin.event.IListener;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.PasswordPrompt;
import com.renrilin.swt.component.TextComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.layout.GridLayoutDataBuilder;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.view.HideablePanel;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.validation.rules.EmailRule;

import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

public class LoginPanel extends HideablePanel implements IModelObserver, FormEvent.Listener {

    private static final Logger log = Logger.getLogger(LoginPanel.class.getName());

    /**
     * Width in pixels given to each single-line text input on both forms.
     */
    private static final int FIELD_WIDTH = 250;

    // MODEL
    private final UserModel user;
    /**
     * Observed model; each change notification goes through handleModelUpdate and normally ends in
     * reset().
     */
    private final LicenseModel license;
    /**
     * Read once from the service config: when set, an authenticated but not yet authorized license
     * makes reset() disable input and show the submit row as loading.
     */
    private final boolean autoLogin;

    // ATTRIBUTES
    private final AuthorityLocation authority;
    /**
     * Switches text keys, colors, name requirements, the forgot-password link and the registration
     * key field between the two client kinds.
     */
    private final boolean proClient;

    // UI
    private final CPGridFormBuilder form;
    private final Label headerTitleLabel;
    private final Label headerMessageLabel;
    private final Button newRadio;
    private final Button existingRadio;

    private final CPGridFormBuilder newAccountForm;
    private final Text firstName;
    private final Text lastName;
    private final Text newEmail;
    private final PasswordPrompt newPassword;
    private final KeyText registrationKey;
    private final Label serverAddressLabel;
    private final Text serverAddress;
    private final Label serverAddressSkipLabel;

    private final GridFormBuilder loginForm;
    private final Text loginEmail;
    private final Text loginPassword;
    private final Text loginServerAddress;
    private final GridFormBuilder comfortForm;
    private final SubmitForm submitForm;

    // VARS
    private int attempts = 0;
    /**
     * Salt state for the current login, with attempts counting tries: saltEmail and salt are set
     * only by setPasswordSalt and cleared on each user submit, so a hash is reused only for the
     * same email, compared ignoring case; ldap is not cleared there and only matters while
     * saltEmail still matches.
     */
    private String saltEmail = null;
    private byte[] salt = null;
    private boolean ldap = false;

    public LoginPanel(final Composite parent) {
        super(parent);
        final AppModel appModel = AppModel.getInstance();
        final ServiceConfig sc = appModel.getConfigModel().getConfig();
        final boolean lAutoLogin = sc.serviceUI.autoLogin.getValue();
        final AuthorityLocation lAuth = sc.servicePeer.authority.getValue();

        this.autoLogin = lAutoLogin;
        this.user = appModel.getUser();
        this.license = appModel.getLicenseModel();
        this.license.addObserver(this);
        this.proClient = appModel.isProClient();
        this.authority = lAuth;
        // The address fields are shown when the authority has no address configured, or for a pro
        // client whose authority does not hide it; for example a non-pro client with a configured
        // address gets no address fields and sends a null server address.
        final boolean showAddress =
                !LangUtils.hasValue(this.authority.getAddress()) || (this.proClient && !this.authority.isHideAddress());

        this.form = new CPGridFormBuilder(this);
        // Linux gets tighter spacing and a smaller top margin than other systems; both use the
        // same two-column grid.
        if (SystemProperties.isOs(Os.Linux)) {
            this.form.layout().columns(2).spacing(4).margin(75, 10, 75, 0);
        } else {
            this.form.layout().columns(2).margin(76, 40, 75, 0).spacing(8);
        }
        {
            this.headerTitleLabel = this.form.createLabel();
            this.headerTitleLabel.setFont(CPFont.LOGIN_TITLE);
            // Title color depends on the client kind only; the text itself is set later by
            // reset().
            this.headerTitleLabel.setForeground(this.proClient ? CPColor.LORBETEC_LOGIN_TITLE_BLUE
                    : CPColor.LORBETEC_LOGIN_TITLE_GREEN);
            this.form.layout(this.headerTitleLabel).fill(true, false).span(2);

            this.headerMessageLabel = this.form.createLabel();
            this.headerMessageLabel.setFont(CPFont.LOGIN_SAFE_HEADER);
            this.form.layout(this.headerMessageLabel).fill(true, false).span(2).indent(2, 0);

            final int INDENT = 6;
            this.newRadio = this.form.createRadioButton();
            this.newRadio.setText(getString("option.register"));
            this.newRadio.setSelection(true);
            // Each radio change calls reset(), which clears every field and swaps the visible
            // form.
            this.newRadio.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(final SelectionEvent e) {
                    reset();
                }
            });
            this.form.layout(this.newRadio).indent(INDENT + 15, INDENT + 4);

            this.existingRadio = this.form.createRadioButton();
            this.existingRadio.setText(getString("option.login"));
            this.existingRadio.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(final SelectionEvent e) {
                    reset();
                }
            });
            this.form.layout(this.existingRadio).fill(true, false).indent(0, INDENT + 4);
        }

        // The registration form is a two-column grid of label and input, spanning both columns of
        // the outer form.
        this.newAccountForm = (CPGridFormBuilder) this.form.createForm(2);
        {
            this.newAccountForm.layout().spacing(CPLayout.SPACING_BUTTONS).margin(15, 15, 15, 0);
            this.form.layout(this.newAccountForm).indent(6, 0).span(2);
            /*
             * First Name, Last Name, Email, Password, Confirm Password, Hostname
             */
            this.newAccountForm.createLabel("firstName");
            this.firstName = this.newAccountForm.createTextInput(FIELD_WIDTH);
            this.newAccountForm.createLabel("lastName");
            this.lastName = this.newAccountForm.createTextInput(FIELD_WIDTH);
            this.newAccountForm.createLabel("email");
            this.newEmail = this.newAccountForm.createTextInput(FIELD_WIDTH);

            final Label passwd = this.newAccountForm.createLabel("password");
            this.newAccountForm.layout(passwd).align(-1, 128).indent(-1, 8);
            this.newPassword = this.newAccountForm.createPasswordPrompt();
            this.newPassword.setMaxChars(128);
            this.newPassword.setFont(CPFont.DEFAULT, CPFont.SMALL);
            this.newAccountForm.layout(this.newPassword).size(FIELD_WIDTH, -1);

            // The registration key field exists only for a pro client whose authority supplies no
            // key; elsewhere it is null and getRegistrationKey returns an empty string.
            if (this.proClient && !LangUtils.hasValue(this.authority.getRegistrationKey())) {
                this.newAccountForm.createLabel("registrationKey");
                this.registrationKey = new KeyText(this.newAccountForm.getComposite());
                if (LangUtils.hasValue(this.authority.getRegistrationKey())) {
                    this.registrationKey.setKey(this.authority.getRegistrationKey());
                }
                this.registrationKey.addListeners(this);
            } else {
                this.registrationKey = null;
            }

            // Created under the same condition as loginServerAddress, so both address inputs are
            // either present or null together.
            if (showAddress) {
                this.newAccountForm.createLabel("serverAddress");
                this.serverAddress = this.newAccountForm.createTextInput(FIELD_WIDTH);
                if (LangUtils.hasValue(this.authority.getAddress())) {
                    this.serverAddress.setText(this.authority.getFullAddress());
                }
            } else {
                this.serverAddress = null;
            }
        }
        // Form listeners deliver submit and modify events to the handleEvent methods below.
        this.newAccountForm.addListeners(this);

        // The login form has three columns, so each row is label, input and a third cell that is
        // either a link or an empty skip() placeholder.
        this.loginForm = this.form.createForm(3);
        {
            this.loginForm.layout().spacing(CPLayout.SPACING_BUTTONS).margin(15, 15, 15, 0);
            this.form.layout(this.loginForm).indent(6, 0).span(2);
            /*
             * Email, Password, Forgot Password
             */
            this.loginForm.createLabel("email");
            this.loginEmail = this.loginForm.createTextInput(FIELD_WIDTH);
            this.loginForm.layout(this.loginEmail);
            this.loginForm.skip();

            this.loginForm.createLabel("password");
            this.loginPassword = this.loginForm.createPasswordInput();
            this.loginForm.layout(this.loginPassword).fill(true, false);

            // Non-pro clients get a forgot-password link; clicking it opens the link target with
            // the system program, while pro clients get an empty cell to keep the grid aligned.
            if (!this.proClient) {
                final String passwordUrl = appModel.getConfigModel().getUrl("url.recoverPassword");
                final Link forgotPassword = this.loginForm.createLink("forgotPassword", passwordUrl);
                forgotPassword.setForeground(CPColor.FADED_TEXT);
                forgotPassword.setFont(CPFont.SMALL);
                forgotPassword.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(final SelectionEvent e) {
                        Program.launch(e.text);
                    }
                });
            } else {
                this.loginForm.skip();
            }

            /* Server Address */
            if (showAddress) {
                this.serverAddressLabel = this.loginForm.createLabel("serverAddress");
                this.loginServerAddress = this.loginForm.createTextInput();
                if (LangUtils.hasValue(this.authority.getAddress())) {
                    this.loginServerAddress.setText(this.authority.getFullAddress());
                }
                this.loginForm.layout(this.loginServerAddress).fill(true, false);
                this.serverAddressSkipLabel = this.loginForm.skip();
            } else {
                this.serverAddressLabel = null;
                this.loginServerAddress = null;
                this.serverAddressSkipLabel = null;
            }

            // The organization name is shown read-only and is read only here, so it reflects the
            // user at construction time.
            if (this.proClient && LangUtils.hasValue(this.user.getOrgName())) {
                this.loginForm.createLabel("licensedTo");
                final Label lbl = this.loginForm.createLabel();
                lbl.setText(this.user.getOrgName());
                this.loginForm.layout(lbl).span(2);
            }
        }
        this.loginForm.addListeners(this);

        // The help block with three text lines exists only for non-pro clients and is shown
        // alongside the registration form.
        if (!this.proClient) {
            this.comfortForm = this.form.createForm("comfortHelp", 1); // use form with namespace
            this.newAccountForm.layout(this.comfortForm).span(2).indent(2, 6).fill(true, false);
            this.comfortForm.layout().compact().spacing(4, 0);
            Label lbl = this.comfortForm.createLabel("title");
            lbl.setFont(CPFont.getBold("font.login.safeHeader"));
            lbl.setForeground(CPColor.LORBETEC_LOGIN_TITLE_GREEN);
            TextComposite txt = this.comfortForm.createTextComposite("line1");
            this.comfortForm.layout(txt).fill(true, false);
            txt = this.comfortForm.createTextComposite("line2");
            this.comfortForm.layout(txt).fill(true, false);
            txt = this.comfortForm.createTextComposite("line3");
            this.comfortForm.layout(txt).fill(true, false);
        } else {
            this.comfortForm = null;
        }

        // The submit row has no cancel button, so CancelEvent never occurs in practice.
        this.submitForm = this.form.createSubmitRow("submit", SubmitForm.CancelMode.NONE);
        this.form.layout(this.submitForm).fill(true, false).indent(6, 0).span(2);
        this.submitForm.addListeners(this);

        // Login is preselected when the license is already authenticated or a stored email exists
        // that did not come from the authority config; a config-supplied email alone still opens
        // registration, with that email filled in.
        final boolean defaultSelectionLogin = this.license.isAuthenticated() || (LangUtils.hasValue(this.user.getEmail())
                && !this.user.isEmailFromAuthorityLocationConfig());
        this.existingRadio.setSelection(defaultSelectionLogin);
        this.newRadio.setSelection(!defaultSelectionLogin);
        // Applies all model-dependent state once, since the observer only reacts to later changes.
        handleModelUpdate(this.license);
    }

    @Override
    public String getString(final String key, final Object... objects) {
        if (!LangUtils.hasValue(key)) {
            return '!' + key + '!';
        } else if (key.startsWith("!")) {
            return key.substring(1);
        } else {
            final com.renrilin.i18n.Text txt = com.renrilin.i18n.Text.getInstance();
            String result;
            if (this.proClient) {
                result = txt.getString(getId() + ".proClient." + key, objects);
                if (!result.startsWith("!") || !result.endsWith("!")) { // if it's missing use default text
                    return result;
                }
            }
            result = txt.getString(getId() + "." + key, objects);
            if (result.startsWith("!") && result.endsWith("!")) { // fall back to the global key
                result = txt.getString(key, objects);
            }
            return result;
        }
    }

    /**
     * While a submit is loading, updates are ignored unless the license reports logged in, so a
     * status change mid-request does not clear the fields or stop the spinner.
     */
    public void handleModelUpdate(final LicenseModel model) {
        if (this.submitForm.isLoading() && !this.license.isLoggedIn()) {
            return; // Prevent change of loading state when status changes during submit.
        }
        reset();
    }

    /**
     * Reset the panel based on model state.
     */
    public void reset() {
        clearFields();
        // we're waiting for an auto login, so don't allow any input
        final boolean waitingForModel = this.license.isAuthenticated() && this.autoLogin && !this.license.isAuthorized();

        // An authenticated license forces the login form and hides both radio buttons, since
        // registering no longer applies.
        final boolean newAccount = this.newRadio.getSelection() && !this.license.isAuthenticated();
        this.existingRadio.setSelection(!newAccount);
        this.form.layout(this.existingRadio).include(!this.license.isAuthenticated());
        this.newRadio.setSelection(newAccount);
        this.form.layout(this.newRadio).include(!this.license.isAuthenticated());

        // Texts
        final String appName = getString("application.name");
        String title;
        // Three titles: authenticated sign-in, setup with an existing account, or setup with a new
        // registration; all receive the application name as an argument.
        if (this.license.isAuthenticated()) {
            title = getString("title.login", appName);
        } else if (this.existingRadio.getSelection()) {
            title = getString("title.setup.existing", appName);
        } else {
            title = getString("title.setup.register", appName);
        }
        this.headerTitleLabel.setText(title);

        final String message = this.form.getString((this.license.isAuthenticated()) ? "message.login" : "message.setup", appName);
        this.headerMessageLabel.setText(message);

        // New Account vs Login Forms
        SWTUtil.setVisible(this.newAccountForm.getComposite(), newAccount);
        SWTUtil.setVisible(this.loginForm.getComposite(), !newAccount);
        if (this.comfortForm != null) {
            SWTUtil.setVisible(this.comfortForm.getComposite(), newAccount);
        }

        // A config-supplied email fills both forms; any other stored email fills only the login
        // form. After authentication the email field is disabled so only the password can change.
        if (LangUtils.hasValue(this.user.getEmail())) {
            if (this.user.isEmailFromAuthorityLocationConfig()) {
                this.newEmail.setText(this.user.getEmail());
                this.loginEmail.setText(this.user.getEmail());
            } else {
                this.loginEmail.setText(this.user.getEmail());
            }
        }
        this.loginEmail.setEnabled(!this.license.isAuthenticated());

        if (this.serverAddress != null) {
            this.loginForm.layout(this.serverAddress).include(!this.license.isAuthenticated());
        }

        // Hides the label, input and placeholder of the address row together once authenticated,
        // keeping the three-column grid aligned.
        if (this.serverAddressLabel != null) {
            this.loginForm.layout(this.serverAddressLabel).include(!this.license.isAuthenticated());
            this.loginForm.layout(this.loginServerAddress).include(!this.license.isAuthenticated());
            this.loginForm.layout(this.serverAddressSkipLabel).include(!this.license.isAuthenticated());
        }

        this.loginPassword.setEnabled(!waitingForModel);

        if (this.loginServerAddress != null) {
            this.loginServerAddress.setEnabled(!this.license.isAuthenticated());
        }

        // Update Submit form
        if (newAccount) {
            this.firstName.setFocus();
            // Button text keys are passed in full, not through getString.
            this.submitForm.setSubmitButtonName("LoginPanel.submit.newAccount");
        } else {
            this.loginEmail.setFocus();
            this.submitForm.setSubmitButtonName("LoginPanel.submit.signin");
        }
        this.submitForm.reset();
        // Runs after the fields were cleared and refilled, so the button is enabled only if
        // prefilled values already satisfy isFormReady.
        this.submitForm.setEnabled(isFormReady() && !waitingForModel);
        if (waitingForModel) {
            this.submitForm.setLoading();
        }
        layoutParent();
    }

    private String getRegistrationKey() {
        return (this.registrationKey != null) ? this.registrationKey.getKey() : "";
    }

    private boolean isLoginSelected() {
        // A missing radio button counts as the login choice.
        return this.existingRadio == null || this.existingRadio.getSelection();
    }

    /**
     * Empties every input, then puts back the authority address; if only one of the two address
     * inputs has text, it is copied to the other, so switching forms keeps an address the user
     * typed.
     */
    public void clearFields() {
        this.firstName.setText("");
        this.lastName.setText("");
        this.newEmail.setText("");
        this.newPassword.clear();
        this.loginPassword.setText("");
        if (this.registrationKey != null) {
            this.registrationKey.setKey("");
        }
        if (this.serverAddress != null && LangUtils.hasValue(this.authority.getAddress())) {
            this.serverAddress.setText(this.authority.getFullAddress());
        }
        if (this.loginServerAddress != null && LangUtils.hasValue(this.authority.getAddress())) {
            this.loginServerAddress.setText(this.authority.getFullAddress());
        }
        if (this.loginServerAddress != null && this.serverAddress != null) {
            if (!LangUtils.hasValue(this.loginServerAddress.getText()) && LangUtils.hasValue(this.serverAddress.getText())) {
                this.loginServerAddress.setText(this.serverAddress.getText());
            }
            if (!LangUtils.hasValue(this.serverAddress.getText()) && LangUtils.hasValue(this.loginServerAddress.getText())) {
                this.serverAddress.setText(this.loginServerAddress.getText());
            }
        }
    }

    /**
     * The getters below read from whichever form is selected, so submit and validation never mix
     * fields from the two forms.
     */
    private String getEmail() {
        if (isLoginSelected()) {
            return SWTUtil.getText(this.loginEmail);
        }
        return SWTUtil.getText(this.newEmail);
    }

    private String getPassword() {
        if (isLoginSelected()) {
            // The login password is trimmed; the registration password comes from the prompt as it
            // is.
            return this.loginPassword.getText().trim();
        }
        return this.newPassword.getPassword();
    }

    /**
     * Returns null when the selected form has no address input.
     */
    private String getServerAddress() {
        if (isLoginSelected()) {
            if (this.loginServerAddress != null) {
                return SWTUtil.getText(this.loginServerAddress);
            }
        } else {
            if (this.serverAddress != null) {
                return SWTUtil.getText(this.serverAddress);
            }
        }
        return null;
    }

    /**
     * Validate form.
     *
     * @return true if the form meets minimal requirements, otherwise false
     */
    private boolean isFormReady() {
        // Names are required only for non-pro clients; a login needs just email, a non-empty
        // password and, when address inputs exist, an address, while registration also needs
        // PasswordUtil.valid on the password and a valid key if the key field exists.
        final boolean firstNameEntered = this.proClient || LangUtils.hasValue(this.firstName.getText());
        final boolean lastNameEntered = this.proClient || LangUtils.hasValue(this.lastName.getText());
        final boolean emailEntered = LangUtils.hasValue(getEmail());
        final boolean passwordEntered =
                isLoginSelected() ? LangUtils.hasValue(getPassword()) : PasswordUtil.valid(getPassword());
        final boolean registrationKeyEntered = (this.registrationKey != null) ? CPValidation.isValidRegistrationKey(this.registrationKey.getKey()) : true;
        // Tests the registration address input for existence only; that matches the login one
        // because both are created together.
        final boolean serverAddressEntered = this.serverAddress != null ? LangUtils.hasValue(getServerAddress()) : true;

        if (isLoginSelected()) {
            return emailEntered && passwordEntered && serverAddressEntered;
        }
        return firstNameEntered && lastNameEntered && emailEntered && passwordEntered && registrationKeyEntered
                && serverAddressEntered;
    }

    /** Always true- prevent hide. */
    @Override
    public boolean hide() {
        return true;
    }

    /**
     * Called with retry false on a user submit and true on each automatic resubmit. For a login
     * the first call sends only a salt request; setPasswordSalt then calls back with true and the
     * login event goes out with the password hashed using the stored salt, or as entered when the
     * ldap flag was set for the same email.
     */
    private void submit(final boolean retry) {
        if (!isFormReady()) {
            return;
        }

        final Event.LoginFormSubmitEvent loginEvent = new Event.LoginFormSubmitEvent(this, this.firstName.getText(),
                this.lastName.getText(), getEmail(), getPassword(), getRegistrationKey(), !isLoginSelected(),
                getServerAddress());

        // Validate
        final Set<CPErrors.Error> errors = validateLoginForm(loginEvent);
        if (!errors.isEmpty()) {
            showErrors(errors);
            return;
        }

        // A user submit starts counting at 1 and each resubmit adds one; showErrors compares this
        // count against Retry.COUNT.
        this.attempts = retry ? this.attempts + 1 : 1;

        this.submitForm.setLoading();

        // The stored salt belongs to this email only if the emails match ignoring case; otherwise
        // a new salt request is sent.
        final boolean saltUserMatch =
                LangUtils.hasValue(this.saltEmail) && loginEvent.getUsername().equalsIgnoreCase(this.saltEmail);
        final boolean ldapRequested = saltUserMatch && this.ldap;

        if (isLoginSelected() && !ldapRequested) {
            // If the user is logging in we need a hashed password. First request the salt.
            if (this.salt == null || !saltUserMatch) {
                sendEvent(new Event.PasswordSaltRequestEvent(this, loginEvent.getUsername(), getServerAddress()));
                return;
            }

            // Replaces the plain password inside the event before listeners see it; registration
            // events keep the plain password.
            final String hash = StringHasher.C42.hash(loginEvent.getPassword(), this.salt);
            loginEvent.setPassword(hash);
        }
        sendEvent(loginEvent);
        // Relayout after sending, presumably for the loading state set above.
        layout(true, true);
    }

    public void handleEvent(final FormEvent.SubmitEvent event) {
        // Dropping the salt on every user submit forces a fresh salt request, so a changed email
        // or server never reuses an old salt.
        this.salt = null;
        this.saltEmail = null;
        submit(false);
    }

    public void handleEvent(final FormEvent.ModifyEvent event) {
        // Recomputes button enablement on every keystroke in any of the listened forms.
        this.submitForm.setEnabled(isFormReady());
    }

    public void handleEvent(final FormEvent.CancelEvent event) {
        // not applicable
    }

    /**
     * Client-side validation of form.
     *
     * @return Set <CPErrors.Error>
     */
    private Set<CPErrors.Error> validateLoginForm(final Event.LoginFormSubmitEvent event) {
        // Collects every client-side problem at once instead of stopping at the first; any found
        // are logged at INFO level with their message text.
        final Set<CPErrors.Error> errors = new HashSet<CPErrors.Error>();

        // Check for blank email
        if (!LangUtils.hasValue(event.getUsername())) {
            errors.add(new CPErrors.Error(Errors.BLANK_EMAIL));
        }

        // Check for blank password.
        final boolean passwordEntered =
                isLoginSelected() ? LangUtils.hasValue(getPassword()) : PasswordUtil.valid(getPassword());
        final String repeat = this.newPassword.getPassword();
        // Mismatch is checked only for new users with a password that passed; it compares the
        // event password with the prompt value.
        if (!passwordEntered) {
            errors.add(new CPErrors.Error(Errors.BLANK_PASSWORD));
        } else if (event.isNewUser() && !event.getPassword().equals(repeat)) {
            // If we are on a new account page and the passwords aren't the same.
            errors.add(new CPErrors.Error(Errors.PASSWORD_MISMATCH));
        }

        // Check for Blank serverAddress
        if (this.serverAddress != null && !LangUtils.hasValue(getServerAddress())) {
            errors.add(new CPErrors.Error(Errors.BLANK_SERVER_ADDRESS));
        }

        // Email format and name checks apply only to non-pro registration; the password check
        // through CPValidation and the key checks apply to every registration.
        if (event.isNewUser()) {
            if (!this.proClient && LangUtils.hasValue(event.getUsername()) && !EmailRule.isValidEmail(event.getUsername())) {
                errors.add(new CPErrors.Error(Errors.INVALID_EMAIL));
            }
            if (!this.proClient && !LangUtils.hasValue(event.getFirstName())) {
                errors.add(new CPErrors.Error(Errors.BLANK_NAME));
            }
            if (!this.proClient && !LangUtils.hasValue(event.getLastName())) {
                errors.add(new CPErrors.Error(Errors.BLANK_NAME));
            }
            if (!CPValidation.isValidPassword(event.getPassword())) {
                errors.add(new CPErrors.Error(1003));
            }
            // Both an empty key and a badly formed key add error 1005.
            if (this.registrationKey != null) {
                if (!LangUtils.hasValue(event.getRegistrationKey())) {
                    errors.add(new CPErrors.Error(1005));
                } else if (!CPValidation.isValidRegistrationKey(event.getRegistrationKey())) {
                    errors.add(new CPErrors.Error(1005));
                }
            }
        }

        if (!errors.isEmpty()) {
            log.log(Level.INFO, "Login validation failed:");
        }
        for (final CPErrors.Error error : errors) {
            final String msg = Errors.get(error.getId());
            log.log(Level.INFO, "  " + msg);
        }
        return errors;
    }

    /**
     * A single error whose id is 3001 or 1015, while attempts is at most Retry.COUNT, is not
     * shown; instead the ldap flag is set and the form resubmits. For example, hash login at
     * attempts 2 fails, resubmit runs at 3, a failure there retries once more at 4, and a failure
     * at 4 is displayed.
     */
    public void showErrors(final Collection<CPErrors.Error> errors) {
        // Determine if we should retry using ldap authentication.
        if (errors.size() == 1 && this.attempts <= Retry.COUNT) {
            final boolean cpcUnavailable = errors.contains(new CPErrors.Error(3001));
            final boolean invalidHash = errors.contains(new CPErrors.Error(1015));
            if (cpcUnavailable || invalidHash) {
                // The worker thread only posts back to the display thread with asyncExec; disposal
                // is checked on both sides so a closed panel is not resubmitted.
                new Thread("LoginSubmitWorker") {
                    @Override
                    public void run() {
                        if (!isDisposed()) {
                            getDisplay().asyncExec(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isDisposed()) {
                                        LoginPanel.this.ldap = true;
                                        submit(true);
                                    }
                                }
                            });
                        }
                    }
                }.start();
                return;
            }
        }
        // Displays errors and lets the user try again when the form is still complete.
        this.submitForm.showErrors(errors);
        this.submitForm.setEnabled(isFormReady());
    }

    /**
     * Stores the salt response for the user and resubmits. A non-null salt indicates local authentication, the ldap flag
     * indicates ldap authentication.
     */
    public void setPasswordSalt(final String username, final byte[] passwordSalt, final boolean ldap) {
        // Accepts the answer only for the email currently entered and only if it has a salt or the
        // ldap flag; the finally block resubmits in every case, also when the answer was rejected
        // or an exception occurred.
        try {
            if (LangUtils.hasValue(username) && username.equalsIgnoreCase(getEmail())
                    && (passwordSalt != null || ldap)) {
                this.saltEmail = username;
                this.salt = passwordSalt;
                this.ldap = ldap;
            } else {
                assert false : "Invalid salt response.";
            }
        } finally {
            submit(true);
        }
    }

    /**
     * Event types this panel sends; the listener needs one handler for each kind.
     */
    public interface Event {

        interface Listener {

            void handleEvent(LoginFormSubmitEvent event);

            void handleEvent(PasswordSaltRequestEvent event);
        }

        /**
         * Carries the entered registration or login data; only the password can change after
         * creation, so submit can swap in the hash.
         */
        class LoginFormSubmitEvent extends com.renrilin.event.Event {

            private static final long serialVersionUID = 838994937412281649L;

            private final String firstName;
            private final String lastName;
            private final String username;
            private String password;
            private final String registrationKey;
            private final boolean newUser;
            private final String serverAddress;

            public LoginFormSubmitEvent(final Object source, final String firstName, final String lastName,
                    final String username, final String password, final String registrationKey, final boolean newUser,
                    final String serverAddress) {
                super(source);
                this.firstName = firstName;
                this.lastName = lastName;
                this.username = username;
                this.password = password;
                this.registrationKey = registrationKey;
                this.newUser = newUser;
                this.serverAddress = serverAddress;
            }

            public String getFirstName() {
                return this.firstName;
            }

            public String getLastName() {
                return this.lastName;
            }

            public String getUsername() {
                return this.username;
            }

            public String getPassword() {
                return this.password;
            }

            public String getRegistrationKey() {
                return this.registrationKey;
            }

            public boolean isNewUser() {
                return this.newUser;
            }

            public String getServerAddress() {
                return this.serverAddress;
            }

            public void setPassword(final String hash) {
                this.password = hash;
            }
        }

        /**
         * Asks a listener for the password salt of a username on a server; the answer is expected
         * to come back through setPasswordSalt.
         */
        class PasswordSaltRequestEvent extends com.renrilin.event.Event {

            private static final long serialVersionUID = -1512680138723833941L;

            private final String username;
            private final String serverAddress;

            public PasswordSaltRequestEvent(final Object source, final String uname, final String serverAddress) {
                super(source);
                this.username = uname;
                this.serverAddress = serverAddress;
            }

            public String getUsername() {
                return this.username;
            }

            public String getServerAddress() {
                return this.serverAddress;
            }
        }
    }

    /**
     * Highest attempts value for which showErrors still resubmits automatically.
     */
    private static interface Retry {
        int COUNT = 3;
    }

    @Override
    public void addListener(final IListener l, final Class... eventClassTypes) {
        if (eventClassTypes.length > 0) {
            super.addListener(l, eventClassTypes);
        } else {
            super.addListener(l, new Class[] { Event.LoginFormSubmitEvent.class, Event.PasswordSaltRequestEvent.class });
        }
    }

    /* TESTING */
    public static void main(final String[] args) throws Exception {
        com.renrilin.i18n.Text.setInstance(CPText.getTextInstance());
        final AppComposite app = AppComposite.createApp();
        CPFont.loadFonts(app.getDisplay(), new Properties());
        final User user = new User();
        user.setUserId(1);
        user.setEmail("test@mail.example");
        user.setOrgName("Example Org");
        new AppModel(new Properties()).getConfigModel().getConfig().load();
        final LoginPanel lp = new LoginPanel(app);
        new GridLayoutDataBuilder(lp).fill(true, true);
        app.getShell().setSize(700, 600);
        app.run();
    }
}
