/*
 * Request that carries a single data password. fromObject copies that password from another
 * instance of the same class.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.crypto.StringHasher;
import com.renrilin.messaging.message.RequestMessage;
import com.renrilin.messaging.security.ISecureMessage;

public class UseDataPasswordRequestMessage extends RequestMessage implements IServiceMessage, ISecureMessage {
    private static final long serialVersionUID = -133558516437858474L;

    private String dataPassword;

    public UseDataPasswordRequestMessage() {
    }

    public UseDataPasswordRequestMessage(String dataPassword) {
        this.dataPassword = dataPassword;
    }

    public String getDataPassword() {
        return dataPassword;
    }

    public void fromObject(Object o) {
        UseDataPasswordRequestMessage msg = (UseDataPasswordRequestMessage) o;
        this.dataPassword = msg.dataPassword;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    public String toString() {
        // The logPassword output is appended right after the superclass text with no separator,
        // and the raw password is never printed.
        return super.toString() + StringHasher.logPassword(dataPassword);
    }
}
