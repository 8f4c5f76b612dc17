/*
 * Secure request carrying a password change: the current and new passwords, a SecurityKey held as
 * backupKey2, and an app code that is set separately. fromObject copies all four fields from
 * another instance, and toString hides both passwords. The constructor does not take appCode, so
 * it stays null unless setAppCode or fromObject sets it.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.SecurityKey;
import com.renrilin.messaging.security.ISecureMessage;

public class CPCChangePasswordMessage extends CPCRequestMessage implements ISecureMessage {

    private static final long serialVersionUID = -142157898916605136L;

    private String currentPassword;

    private String newPassword;

    /**
     * The constructor's key2 argument lands here, and this field has no setter.
     */
    private SecurityKey backupKey2;

    private String appCode;

    public CPCChangePasswordMessage() {
    }

    public CPCChangePasswordMessage(String currentPassword, String newPassword, SecurityKey key2) {
        this.currentPassword = currentPassword;
        this.newPassword = newPassword;
        this.backupKey2 = key2;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    public String getCurrentPassword() {
        return currentPassword;
    }

    public void setCurrentPassword(String currentPassword) {
        this.currentPassword = currentPassword;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public SecurityKey getBackupKey2() {
        return backupKey2;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("CPCChangePasswordMessage[");
        // backupKey2 is left out of the text entirely.
        buffer.append("appCode = ").append(appCode);
        // passwords are masked so they never end up in logs
        buffer.append(" currentPassword = ").append(currentPassword != null ? "****" : null);
        // A null password prints as null and any other as four asterisks, so the output shows only
        // whether each password is set, never its length.
        buffer.append(" newPassword = ").append(newPassword != null ? "****" : null);
        buffer.append("]");
        return buffer.toString();
    }

    @Override
    public void fromObject(Object o) {
        // Copies all four fields, including appCode, which the constructor never sets.
        CPCChangePasswordMessage msg = (CPCChangePasswordMessage) o;
        this.currentPassword = msg.currentPassword;
        this.newPassword = msg.newPassword;
        this.backupKey2 = msg.backupKey2;
        this.appCode = msg.appCode;
    }

}
