/*
 * Request message asking for the password salt of a user name on a given server address; the two
 * strings are set in the constructor, copied by fromObject and printed by toString.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

public class PasswordSaltRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 4836103615968486900L;

    private String username;
    private String serverAddress;

    public PasswordSaltRequestMessage() {
    }

    /**
     * The user name arrives as uname and is stored in the username field.
     */
    public PasswordSaltRequestMessage(final String uname, final String serverAddress) {
        this.username = uname;
        this.serverAddress = serverAddress;
    }

    /**
     * @return the serverAddress
     */
    public String getServerAddress() {
        return this.serverAddress;
    }

    @Override
    public void fromObject(final Object obj) {
        final PasswordSaltRequestMessage msg = (PasswordSaltRequestMessage) obj;
        this.username = msg.username;
        this.serverAddress = msg.serverAddress;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    /**
     * @return Returns the username.
     */
    public String getUsername() {
        return this.username;
    }

    @Override
    public String toString() {
        // Both fields follow the base toString text directly, with no separator before username.
        return super.toString() + "username=" + this.username + ", serverAddress=" + this.serverAddress;
    }
}
