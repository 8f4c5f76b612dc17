/*
 * Request that pairs a user id with a data password. fromObject copies both fields from another
 * instance, and VerifyGuestDataPasswordResponseMessage copies both values from a request of this
 * type.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.crypto.StringHasher;
import com.renrilin.messaging.message.RequestMessage;
import com.renrilin.messaging.security.ISecureMessage;

/**
 * Verify that the data can be DECRYPTED with the supplied password.
 */
public class VerifyGuestDataPasswordRequestMessage extends RequestMessage implements IServiceMessage, ISecureMessage {
    private static final long serialVersionUID = 5291070338493771243L;

    /**
     * The no-argument constructor leaves userId at 0 and dataPassword null until fromObject fills
     * them.
     */
    private int userId;
    private String dataPassword;

    public VerifyGuestDataPasswordRequestMessage() {
    }

    public VerifyGuestDataPasswordRequestMessage(int userId, String dataPassword) {
        this.userId = userId;
        this.dataPassword = dataPassword;
    }

    public int getUserId() {
        return userId;
    }

    public String getDataPassword() {
        return dataPassword;
    }

    /**
     * An argument of another type throws ClassCastException.
     */
    public void fromObject(Object o) {
        VerifyGuestDataPasswordRequestMessage msg = (VerifyGuestDataPasswordRequestMessage) o;
        this.userId = msg.userId;
        this.dataPassword = msg.dataPassword;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    public String toString() {
        final StringBuffer buffer = new StringBuffer(super.toString());
        buffer.append("[ ");
        buffer.append("userId=").append(this.userId);
        // Only the logPassword output of the password is printed.
        buffer.append(", dataPassword=").append(StringHasher.logPassword(dataPassword));
        buffer.append(" ]");
        return buffer.toString();
    }
}
