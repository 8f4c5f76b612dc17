/*
 * Secure request that carries a data password and a flag marking it private. fromObject copies
 * both. toString prints the password through StringHasher.logPassword instead of printing it
 * directly.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.crypto.StringHasher;
import com.renrilin.messaging.message.RequestMessage;
import com.renrilin.messaging.security.ISecureMessage;

public class DataPasswordRequestMessage extends RequestMessage implements IServiceMessage, ISecureMessage {

    private static final long serialVersionUID = 8908863209823066480L;

    private String dataPassword;

    private boolean privateDataPassword;

    public DataPasswordRequestMessage() {
    }

    public DataPasswordRequestMessage(String dataPassword, boolean privateDataPassword) {
        this.dataPassword = dataPassword;
        this.privateDataPassword = privateDataPassword;
    }

    /**
     * Only the password has a setter. The private flag is fixed once the message is constructed or
     * copied.
     */
    public void setDataPassword(String dataPassword) {
        this.dataPassword = dataPassword;
    }

    public String getDataPassword() {
        return this.dataPassword;
    }

    public boolean isPrivateDataPassword() {
        return this.privateDataPassword;
    }

    public void fromObject(Object o) {
        DataPasswordRequestMessage msg = (DataPasswordRequestMessage) o;
        this.dataPassword = msg.dataPassword;
        this.privateDataPassword = msg.privateDataPassword;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer(super.toString());
        buffer.append("[ ");
        // The raw password stays out of toString, because only the value returned by
        // StringHasher.logPassword is printed. Any other secret field added here needs the same
        // handling.
        buffer.append(", dataPassword=").append(StringHasher.logPassword(dataPassword));
        buffer.append(", privateDataPassword=").append(this.privateDataPassword);
        buffer.append(" ]");
        return buffer.toString();
    }
}
