/*
 * Response that echoes back the user id and data password of a
 * VerifyGuestDataPasswordRequestMessage. fromObject copies the inherited response state and then
 * both fields.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.crypto.StringHasher;

public class VerifyGuestDataPasswordResponseMessage extends AbstractServiceResponseMessage {
    private static final long serialVersionUID = 1477626450367460466L;

    private int userId;
    private String dataPassword;

    public VerifyGuestDataPasswordResponseMessage() {
    }

    /**
     * Both values come from the request's getters, and a null request throws NullPointerException.
     */
    public VerifyGuestDataPasswordResponseMessage(VerifyGuestDataPasswordRequestMessage request) {
        super();
        this.userId = request.getUserId();
        this.dataPassword = request.getDataPassword();
    }

    public int getUserId() {
        return userId;
    }

    public String getDataPassword() {
        return dataPassword;
    }

    public void fromObject(Object o) {
        // The inherited response state is copied before the cast and field copy.
        super.fromObject(o);
        VerifyGuestDataPasswordResponseMessage msg = (VerifyGuestDataPasswordResponseMessage) o;
        this.userId = msg.userId;
        this.dataPassword = msg.dataPassword;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    public String toString() {
        final StringBuffer buffer = new StringBuffer(super.toString());
        buffer.append("[ ");
        buffer.append(", userId=").append(this.userId);
        buffer.append(", dataPassword=").append(StringHasher.logPassword(dataPassword));
        buffer.append(" ]");
        return buffer.toString();
    }
}
