/*
 * Request that carries a user, a license key and a flag saying whether transfer is allowed.
 * fromObject copies all three fields from another AccountMessage, and toString lists them after
 * the superclass text.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.User;
import com.renrilin.messaging.message.RequestMessage;

public class AccountMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = -3508706139269455875L;

    private String licenseKey;
    private boolean transferAllowed;
    private User user;

    public AccountMessage() {
    }

    /**
     * The confirmed argument is stored as transferAllowed.
     */
    public AccountMessage(User user, String licenseKey, boolean confirmed) {
        this.licenseKey = licenseKey;
        this.transferAllowed = confirmed;
        this.user = user;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public boolean isTransferAllowed() {
        return transferAllowed;
    }

    public User getUser() {
        return user;
    }

    public void fromObject(Object o) {
        AccountMessage msg = (AccountMessage) o;
        this.licenseKey = msg.licenseKey;
        this.transferAllowed = msg.transferAllowed;
        this.user = msg.user;
    }

    /**
     * Reuses serialVersionUID as the remote id, so changing one changes the other.
     */
    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer(super.toString());
        buffer.append("[ ");
        buffer.append("user=").append(user);
        buffer.append(", licenseKey=").append(licenseKey);
        buffer.append(", transferAllowed=").append(transferAllowed);
        buffer.append(" ]");
        return buffer.toString();
    }
}
