/*
 * Extends a messaging location with the login, password and registration key used to reach an
 * authority, plus a secondary address and a flag to hide the address. The username and password
 * setters fill in ${...} parameters at once, except ${username}; useMachineUsername fills that one
 * later from a supplied name. isMissingParam and isAutoRegister then report whether the
 * credentials are complete. Both constructors default the port to 443 when the superclass leaves
 * it at 0.
 */
package com.ixlatra.common;

import com.ixlatra.common.util.SystemUtil;
import com.renrilin.auth.PasswordUtil;
import com.renrilin.messaging.Location;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;
import com.renrilin.utils.UniqueId;

import java.io.Serializable;
import java.util.Date;
import java.util.logging.Logger;

public class AuthorityLocation extends Location implements Serializable {

    private static final long serialVersionUID = -6191889175835901874L;

    private static final Logger log = Logger.getLogger(AuthorityLocation.class.getName());

    private String registrationKey;
    private String username;
    private String password;
    private boolean hideAddress;
    // a second address of the same authority, tried when the first can't be reached
    private String secondaryAddress;

    public AuthorityLocation() {
        super();
        if (getPort() == 0) {
            setPort(443);
        }
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        final String parsed = AuthorityLocation.parseString(username, null);
        this.username = parsed;
    }

    /**
     * Returns true if either field changed. Each field goes through its own parseString call, so
     * ${generated} in the username and in the password gets two different random values. The new
     * password is never logged.
     */
    public boolean useMachineUsername(String uname) {
        // substitute parameters in username and password, using uname for ${username}
        boolean changed = false;
        if (LangUtils.hasValue(username)) {
            String parsedUsername = AuthorityLocation.parseString(username, uname);
            if (LangUtils.equals(username, parsedUsername)) {
                // no need to change
            } else {
                log.info("Transform email from " + username + " to " + parsedUsername);
                username = parsedUsername;
                changed |= true;
            }
        }
        if (LangUtils.hasValue(password)) {
            String parsedPassword = AuthorityLocation.parseString(password, uname);
            if (LangUtils.equals(password, parsedPassword)) {
                // no need to change
            } else {
                log.info("Transform password");
                password = parsedPassword;
                changed |= true;
            }
        }
        return changed;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        final String parsed = AuthorityLocation.parseString(password, null);
        this.password = parsed;
    }

    public AuthorityLocation(String fullAddress) {
        super(fullAddress);
        if (getPort() == 0) {
            setPort(443);
        }
    }

    public String getRegistrationKey() {
        return registrationKey;
    }

    public void setRegistrationKey(String registrationKey) {
        this.registrationKey = registrationKey;
    }

    /**
     * @return true if username or password is empty, or either still contains a parameter e.g. ${something}
     *         (a deferred password excepted)
     */
    public boolean isMissingParam() {
        if (!LangUtils.hasValue(username) || !LangUtils.hasValue(password)) {
            return true;
        }
        // The pattern needs a literal "${" followed later by "}". A password of exactly
        // ${deferred} is not counted as missing, but any other leftover parameter is.
        boolean missing = username.matches(".*\\$\\{.*\\}.*");
        missing |= password.matches(".*\\$\\{.*\\}.*") && !isPasswordDeferred();
        return missing;
    }

    /**
     * @return true iff the password is ${deferred}
     */
    public boolean isPasswordDeferred() {
        if (!LangUtils.hasValue(password)) {
            return false;
        }
        // String.matches checks the whole password and is case-sensitive, so "x${deferred}" and
        // "${DEFERRED}" are both false.
        boolean deferred = password.matches("\\$\\{deferred\\}");
        return deferred;
    }

    /**
     * @return true iff username, password and registration key are non empty
     */
    public boolean isAutoRegister() {
        // Checks only that all three values are non-empty; leftover parameters still count as
        // present.
        boolean auto = LangUtils.hasValue(username);
        auto &= LangUtils.hasValue(password);
        auto &= LangUtils.hasValue(registrationKey);
        return auto;
    }

    /**
     * Username and password pass through the setters again. Values already substituted stay the
     * same, but a leftover ${username} is still left in place. Besides the full address, only the
     * timeout is copied from the Location part.
     */
    public static AuthorityLocation copy(AuthorityLocation oldLoc) {
        final AuthorityLocation newLoc = new AuthorityLocation(oldLoc.getFullAddress());
        newLoc.setTimeout(oldLoc.getTimeout());
        newLoc.setRegistrationKey(oldLoc.getRegistrationKey());
        newLoc.setUsername(oldLoc.getUsername());
        newLoc.setPassword(oldLoc.getPassword());
        newLoc.setHideAddress(oldLoc.isHideAddress());
        newLoc.setSecondaryAddress(oldLoc.getSecondaryAddress());
        return newLoc;
    }

    /**
     * A null or empty input comes back unchanged. All values are computed once per call, so
     * repeated ${generated} or ${generate} tokens in one string share a single random value.
     * Matching ignores case, and parameters not listed here are left as they are.
     */
    public static String parseString(String original, String username) {
        if (!LangUtils.hasValue(original)) {
            return original;
        }

        // values for the supported parameters
        final String systemComputerName = SystemUtil.getComputerName();
        final String random = PasswordUtil.generatePassword(8);
        final long unique = UniqueId.generateId();
        final String date = Time.getTimeString(new Date(), "yyyyMMdd");
        final String time = Time.getTimeString(new Date(), "HHmm");

        // ${username} is replaced only when a username is given; otherwise it stays for a later
        // useMachineUsername call.
        if (LangUtils.hasValue(username)) {
            original = LangUtils.replaceAllIgnoreCase(original, "\\$\\{username\\}", username);
        }
        original = LangUtils.replaceAllIgnoreCase(original, "\\$\\{computername\\}", systemComputerName);
        original = LangUtils.replaceAllIgnoreCase(original, "\\$\\{generated\\}", random);
        original = LangUtils.replaceAllIgnoreCase(original, "\\$\\{generate\\}", random); // allow for misspelled \${generated}
        original = LangUtils.replaceAllIgnoreCase(original, "\\$\\{uniqueId\\}", "" + unique);
        original = LangUtils.replaceAllIgnoreCase(original, "\\$\\{date\\}", date);
        original = LangUtils.replaceAllIgnoreCase(original, "\\$\\{time\\}", time);

        return original;
    }

    @Override
    public String toString() {
        // The password is shown only as "****", and only when one is set.
        final StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append('@').append(hashCode()).append("[ ");
        buffer.append("location=").append(getFullAddress());
        if (LangUtils.hasValue(getUsername())) {
            buffer.append(", username=").append(getUsername());
        }
        if (LangUtils.hasValue(getPassword())) {
            buffer.append(", password=").append("****");
        }
        if (LangUtils.hasValue(getRegistrationKey())) {
            buffer.append(", registrationKey=").append(getRegistrationKey());
        }
        buffer.append(", hideAddress=").append(isHideAddress());
        buffer.append(" ]");
        return buffer.toString();
    }

    public void setHideAddress(boolean hideAddress) {
        this.hideAddress = hideAddress;
    }

    public boolean isHideAddress() {
        return hideAddress;
    }

    public String getSecondaryAddress() {
        return secondaryAddress;
    }

    public void setSecondaryAddress(String secondaryAddress) {
        this.secondaryAddress = secondaryAddress;
    }
}
