/*
 * Response to a status query that bundles the user, the authority location, the channel-partner
 * and upgrading flags, a password, a nested license update, a locale and a website host. An
 * instance is filled either through the full constructor or by fromObject, which copies every
 * field from another instance. toString passes the password through StringHasher.logPassword
 * rather than appending it directly.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.User;
import com.renrilin.crypto.StringHasher;
import com.renrilin.messaging.security.ISecureMessage;

public class StatusResponseMessage extends AbstractServiceResponseMessage implements IUIConnectCheckMessage, ISecureMessage {

    private static final long serialVersionUID = -2060338839892226038L;

    // fields
    private User user;
    private AuthorityLocation authority;
    /**
     * Both flags start false, so the no-argument constructor yields a non-partner, non-upgrading
     * response.
     */
    private boolean channelPartner = false;
    private boolean upgrading = false;
    private UpdateLicenseMessage licenseMessage;
    private String password;
    private String locale;
    private String websiteHost;

    public StatusResponseMessage() {
    }

    /**
     * The parameter order differs from the field order, with password before licenseMessage, so
     * callers must pass arguments by position with care; webHost is stored as websiteHost.
     */
    public StatusResponseMessage(User user, AuthorityLocation authority, boolean channelPartner, boolean upgrading, String password,
            UpdateLicenseMessage licenseMessage, String locale, String webHost) {
        super();
        this.user = user;
        this.authority = authority;
        this.channelPartner = channelPartner;
        this.upgrading = upgrading;
        this.password = password;
        this.licenseMessage = licenseMessage;
        this.locale = locale;
        this.websiteHost = webHost;
    }

    public User getUser() {
        return this.user;
    }

    public AuthorityLocation getAuthority() {
        return this.authority;
    }

    public boolean isChannelPartner() {
        return channelPartner;
    }

    public boolean isUpgrading() {
        return upgrading;
    }

    public UpdateLicenseMessage getLicenseMessage() {
        return licenseMessage;
    }

    public String getPassword() {
        return password;
    }

    public String getLocale() {
        return this.locale;
    }

    public String getWebsiteHost() {
        return websiteHost;
    }

    /**
     * super.fromObject runs first so the inherited response state is copied too. Any argument that
     * is not a StatusResponseMessage throws ClassCastException. The object fields are assigned by
     * reference, so both messages share the same User, AuthorityLocation and license message.
     */
    public void fromObject(Object o) {
        super.fromObject(o);
        StatusResponseMessage msg = (StatusResponseMessage) o;
        this.user = msg.user;
        this.authority = msg.authority;
        this.channelPartner = msg.channelPartner;
        this.upgrading = msg.upgrading;
        this.licenseMessage = msg.licenseMessage;
        this.password = msg.password;
        this.locale = msg.locale;
        this.websiteHost = msg.websiteHost;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        buffer.append(this.user);
        buffer.append(", ").append(authority);
        buffer.append(", channelPartner=").append(this.channelPartner);
        buffer.append(", upgrading=").append(this.upgrading);
        buffer.append(", password=").append(StringHasher.logPassword(this.password));
        // The nested license message is appended through its own toString, which also routes its
        // password through logPassword.
        buffer.append(", ").append(getLicenseMessage());
        buffer.append(", locale=").append(this.locale);
        buffer.append(", websiteHost=").append(this.websiteHost);
        buffer.append(" ]");
        return buffer.toString();
    }

}
