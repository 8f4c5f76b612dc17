/*
 * Carries a snapshot of the service's identity and its user's state as a plain Java-serializable
 * object, not a Message subclass, so it has no fromObject or remote id. Every field is set once by
 * the constructor and only read afterwards, so a built instance does not change.
 */
package com.ixlatra.service.ui.message;

import java.io.Serializable;

/**
 * What the service is and who uses it: identity, version, locale and login state, as the UI shows
 * it at login and in its status.
 */
public class ApplicationStatusMessage implements Serializable {

    /**
     * Fixing the serialization id keeps instances readable on both ends while the field layout
     * stays the same.
     */
    private static final long serialVersionUID = -2205417309826731712L;

    private long guid;
    private String productVersion;
    private String buildNumber;
    private String locale;
    private boolean authorized;
    private boolean authenticated;
    private String osHostname;
    private String username;
    private String firstName;
    private String lastName;

    /**
     * Seven of the ten parameters are Strings and two are adjacent booleans, so swapping e.g.
     * buildNumber and productVersion, or authorized and authenticated, still compiles; callers
     * must keep this exact order.
     */
    public ApplicationStatusMessage(long guid, String productVersion, String buildNumber, String locale,
            boolean authorized, boolean authenticated, String osHostname, String username,
            String firstName, String lastName) {
        this.guid = guid;
        this.productVersion = productVersion;
        this.buildNumber = buildNumber;
        this.locale = locale;
        this.authorized = authorized;
        this.authenticated = authenticated;
        this.osHostname = osHostname;
        this.username = username;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public long getGuid() {
        return guid;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public String getBuildNumber() {
        return buildNumber;
    }

    public String getLocale() {
        return locale;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public String getOsHostname() {
        return osHostname;
    }

    public String getUsername() {
        return username;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
