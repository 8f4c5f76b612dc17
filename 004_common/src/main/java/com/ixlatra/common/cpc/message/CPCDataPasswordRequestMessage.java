/*
 * Secure request carrying two SecurityKeys and a flag for a private data password; the fields are
 * set only by the constructor or by fromObject.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.SecurityKey;
import com.renrilin.messaging.security.ISecureMessage;

public class CPCDataPasswordRequestMessage extends CPCRequestMessage implements ISecureMessage {

    private static final long serialVersionUID = -2379474900524605747L;

    private boolean privateDataPassword;

    private SecurityKey backupKey1;

    private SecurityKey backupKey2;

    /**
     * Leaves both keys null and the flag false.
     */
    public CPCDataPasswordRequestMessage() {}

    public CPCDataPasswordRequestMessage(SecurityKey key1, SecurityKey key2, boolean dataPassword) {
        this.backupKey1 = key1;
        this.backupKey2 = key2;
        this.privateDataPassword = dataPassword;
    }

    public SecurityKey getBackupKey1() {
        return backupKey1;
    }

    public SecurityKey getBackupKey2() {
        return backupKey2;
    }

    public boolean isPrivateDataPassword() {
        return privateDataPassword;
    }

    @Override
    public void fromObject(Object o) {
        // Copies both keys by reference, together with the flag; parent fields are not copied,
        // since super.fromObject is not called.
        CPCDataPasswordRequestMessage msg = (CPCDataPasswordRequestMessage) o;
        this.backupKey1 = msg.backupKey1;
        this.backupKey2 = msg.backupKey2;
        this.privateDataPassword = msg.privateDataPassword;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
