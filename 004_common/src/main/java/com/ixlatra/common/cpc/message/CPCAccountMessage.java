package com.ixlatra.common.cpc.message;

import com.ixlatra.common.User;
import com.renrilin.messaging.security.ISecureMessage;

/**
 * Request to save the user's account details and license key. The CPC answers with a
 * CPCAccountResponseMessage.
 */
public class CPCAccountMessage extends CPCRequestMessage implements ISecureMessage {
    private static final long serialVersionUID = 4707215569187302395L;

    private User user;

    private String licenseKey;

    /** Whether the license key may be moved from another computer to this one. */
    private boolean transferAllowed;

    public CPCAccountMessage() {
    }

    public CPCAccountMessage(User user, String licenseKey, boolean transferAllowed) {
        this.user = user;
        this.licenseKey = licenseKey;
        this.transferAllowed = transferAllowed;
    }

    public User getUser() {
        return user;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public boolean isTransferAllowed() {
        return transferAllowed;
    }

    @Override
    public void fromObject(Object obj) {
        CPCAccountMessage msg = (CPCAccountMessage) obj;
        this.user = msg.user;
        this.licenseKey = msg.licenseKey;
        this.transferAllowed = msg.transferAllowed;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode());
        buffer.append("[ user=").append(user);
        // the key itself is never logged
        buffer.append(", licenseKey=").append(licenseKey != null ? "****" : null);
        buffer.append(", transferAllowed=").append(transferAllowed);
        buffer.append(" ]");
        return buffer.toString();
    }
}
