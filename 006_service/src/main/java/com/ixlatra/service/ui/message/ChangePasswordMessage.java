/*
 * Request to change the password. It carries the current value behind hash-named accessors, plus
 * the new password. fromObject copies both, and toString masks both.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

public class ChangePasswordMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 7607184497342942474L;

    private String currentPassword;
    private String newPassword;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    /**
     * Despite the hash in the name, this returns currentPassword exactly as the caller set it.
     */
    public String getCurrentPasswordHash() {
        return currentPassword;
    }

    public void setCurrentPasswordHash(String passwordHash) {
        this.currentPassword = passwordHash;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String password) {
        this.newPassword = password;
    }

    @Override
    public void fromObject(Object o) {
        ChangePasswordMessage msg = (ChangePasswordMessage) o;
        this.currentPassword = msg.currentPassword;
        this.newPassword = msg.newPassword;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer(super.toString());
        buffer.append("[ ");
        // passwords are masked so they never end up in logs
        buffer.append("currentPassword=").append(currentPassword == null ? null : "********");
        // Null still prints as null, so a log shows which password was set without showing its
        // value.
        buffer.append(", newPassword=").append(newPassword == null ? null : "********");
        buffer.append(" ]");
        return buffer.toString();
    }
}
