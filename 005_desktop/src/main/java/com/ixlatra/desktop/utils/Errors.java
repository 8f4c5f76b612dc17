/*
 * Turns numeric error codes into localized message text, covering both codes carried by
 * CPErrors.Error objects and the client-side validation codes declared here. A static map, built
 * once when the class loads, ties each code to a resource key. get looks up that key and falls
 * back to the generic system-error key when a code has no entry. It then formats the text through
 * CPText, with the application name placed ahead of the caller's own parameters.
 */
package com.ixlatra.desktop.utils;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.desktop.messageitems.MissingDataPasswordMessage;
import com.ixlatra.desktop.task.restore.RestorePanel;
import com.ixlatra.desktop.view.LoginPanel;
import com.ixlatra.service.CPText;
import com.renrilin.utils.LangUtils;

import java.util.HashMap;
import java.util.logging.Logger;

/**
 * This class is used to retrieve localized error messages to display in the
 * client.
 *
 */
public class Errors {

    private static final Logger log = Logger.getLogger(Errors.class.getName());

    /**
     * Constants for client-generated error codes that originate when the UI
     * validates data before the operation is actually performed.
     */
    public static final Integer BLANK_EMAIL = 100000;
    public static final Integer BLANK_PASSWORD = 100001;
    public static final Integer PASSWORD_MISMATCH = 100002;
    public static final Integer INVALID_EMAIL = 100003;
    public static final Integer BLANK_NAME = 100006;
    public static final Integer BLANK_SERVER_ADDRESS = 100007;

    /**
     * Translate error code into language-specific error message for display in
     * the UI
     *
     * @param error
     */
    public static String get(CPErrors.Error error) {
        // The cast makes the params array serve directly as the varargs array, so its elements
        // become separate format arguments.
        return get(error.getId(), (Object[]) error.getParams());
    }

    /**
     * Resolves errorId to a resource key and formats it. For example, an unmapped code 9999 logs a
     * warning and uses the key mapped to 3002, and the result gets " (9999)" appended so the code
     * still reaches the user. A null errorId also finds no entry and takes the same path.
     */
    public static String get(Integer errorId, Object... params) {
        boolean appendErrorNumber = false;
        String id = errors.get(errorId);
        if (!LangUtils.hasValue(id)) {
            log.warning("Unable to find error message for error=" + errorId);
            id = errors.get(3002);
            appendErrorNumber = true;
        }

        String appName = CPText.getString("application.name", new Object[0]);
        // The application name always goes first, so the message sees it as its first argument and
        // the caller's params shifted one place along. With two params, moreParams holds three
        // values.
        Object[] moreParams = new Object[params.length + 1];
        moreParams[0] = appName;
        for (int i = 0; i < params.length; i++) {
            moreParams[i + 1] = params[i];
        }

        String errorMessage = CPText.getString(id, moreParams);
        if (appendErrorNumber) {
            errorMessage += " (" + errorId + ")";
        }
        return errorMessage;
    }

    /**
     * Map of error codes to i18n properties string indicating the error text
     */
    private static final HashMap<Integer, String> errors = new HashMap<Integer, String>();
    static {
        // Some different codes below share one key (1003 and 1013, 6001 and 6002), so those codes
        // show identical text.
        errors.put(3000, "error.global.loginRequired");
        errors.put(3001, "error.global.cpcUnavailable");
        errors.put(3002, "error.global.system");
        errors.put(3004, "error.global.upgrading");
        errors.put(7000, "error.changePassword.current.invalid");
        errors.put(6000, "error.license.ineligibleLicense");
        errors.put(3006, "Global.Error.blankName");
        errors.put(3005, "Global.Error.invalidManifestPath");
        errors.put(3007, "Global.Error.drivePathAlreadyUsed");

        // Login keys are prefixed with LoginPanel's simple class name, so renaming that class
        // changes every key built from this prefix and the resource bundle would have to follow.
        final String loginPanel = LoginPanel.class.getSimpleName() + ".error.";
        // BLANK_NAME and the other client codes can be read here because their declarations come
        // earlier in the class, and static initializers run in textual order.
        errors.put(BLANK_NAME, loginPanel + "name.required");
        errors.put(BLANK_EMAIL, loginPanel + "email.required");
        errors.put(BLANK_PASSWORD, loginPanel + "password.required");
        errors.put(PASSWORD_MISMATCH, loginPanel + "password.mismatch");
        errors.put(INVALID_EMAIL, loginPanel + "email.invalid");
        errors.put(BLANK_SERVER_ADDRESS, loginPanel + "serverAddress.required");
        {
            errors.put(1005, loginPanel + "regKey.required");
            errors.put(1003, loginPanel + "invalidPassword");
            errors.put(1007, loginPanel + "name.required");
            errors.put(1006, loginPanel + "duplicateGuid");
            errors.put(1004, loginPanel + "duplicateAccount");
            errors.put(1012, loginPanel + "invalidEmail");
            errors.put(1019, loginPanel + "permissionDenied");
            errors.put(1013, loginPanel + "invalidPassword");
            errors.put(1001, loginPanel + "blocked");
            errors.put(1002, loginPanel + "email.invalid");
            errors.put(1009, loginPanel + "limit.reached");
            errors.put(1016, loginPanel + "unknownLdapError");
            errors.put(1010, loginPanel + "cpcVersionOld");
            errors.put(1011, loginPanel + "cpcVersionNew");
        }

        // settingsPanel, licensePanel and backupPanel all hold the same "Settings.error." prefix,
        // so their keys share one namespace and are kept apart only by their suffixes.
        String settingsPanel = "Settings.error.";
        {
            errors.put(11001, settingsPanel + "licenseKey.invalid");
            errors.put(11002, settingsPanel + "serverAddress.blank");
        }
        String licensePanel = "Settings.error.";
        {
            errors.put(6001, licensePanel + "licenseKey.invalid");
            errors.put(6002, licensePanel + "licenseKey.invalid");
        }
        String backupPanel = "Settings.error.";
        {
            errors.put(12001, backupPanel + "invalidDays");
            errors.put(12002, backupPanel + "warningTooLong");
            errors.put(12003, backupPanel + "invalidVersion");
            errors.put(12004, backupPanel + "invalidMinutes");
            errors.put(12005, backupPanel + "invalidScanTime");
            errors.put(12006, backupPanel + "locationBindFailure");
            errors.put(12007, backupPanel + "networkPortInvalid");
            errors.put(12008, backupPanel
                + "PrivateDataPassword.incorrectPassword");
            errors.put(12009, backupPanel + "invalidRegularExpression");
        }
        String friendPanel = "Destinations.Friends.error.";
        {
            errors.put(16000, friendPanel + "unknownFriendOfferCode");
            errors.put(16001, friendPanel + "ownComputer");
        }
        // Built from two simple class names, giving the prefix
        // "IAlert.MissingDataPasswordMessage.error.".
        String missingDataMessage = IAlert.class.getSimpleName() + "." + MissingDataPasswordMessage.class.getSimpleName() + ".error.";
        {
            errors.put(15000, missingDataMessage + "incorrectPassword");
        }
        String restorePanel = RestorePanel.class.getSimpleName() + ".error.";
        {
            errors.put(13000, restorePanel + "noSpace");
            errors.put(13001, restorePanel + "readOnly");
            errors.put(13002, restorePanel + "incorrectGuestPassword");
        }
        String backupAttachDialog = "Backup.Attach.error.";
        {
            errors.put(17000, backupAttachDialog + "archiveNotFound");
            errors.put(17001, backupAttachDialog + "archiveAlreadyExists");
            errors.put(17002, backupAttachDialog + "invalidArchive");
        }

    }

}
