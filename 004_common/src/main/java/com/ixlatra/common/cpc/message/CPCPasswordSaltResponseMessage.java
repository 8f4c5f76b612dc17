package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.security.ISecureMessage;

/**
 * The password salt for the user with the given USERNAME.
 */
public class CPCPasswordSaltResponseMessage extends CPCResponseMessage implements ISecureMessage {
    private static final long serialVersionUID = -5036490941135043693L;

    private String username;
    private byte[] passwordSalt;
    /**
     * Stays false unless useLdap is called.
     */
    private boolean ldap = false;

    /**
     * @return The USERNAME of the user.
     */
    public String getUsername() {
        return this.username;
    }

    /**
     * @return The salt for the user's password.
     */
    public byte[] getPasswordSalt() {
        return this.passwordSalt;
    }

    /**
     * Set values to indicate that the user should use ldap login behavior.
     *
     * @param uname The USERNAME for the user.
     */
    public void useLdap(String uname) {
        // Sets no salt, so getPasswordSalt returns null for an LDAP user unless setPasswordSalt is
        // also called.
        this.username = uname;
        this.ldap = true;
    }

    /**
     * Set the password salt for the given username.
     *
     * @param uname The username of the user.
     * @param salt The salt for the users password.
     */
    public void setPasswordSalt(String uname, byte[] salt) {
        // Leaves the ldap flag as it is. Both this and useLdap overwrite username, so the last
        // call wins.
        this.username = uname;
        this.passwordSalt = salt;
    }

    /**
     * Returns whether the user should use Ldap password behavior.
     *
     * @return True if the user should use Ldap login behavior.
     */
    public boolean isLdap() {
        return this.ldap;
    }

    @Override
    public void fromObject(Object obj) {
        // The base class copies the error set before these fields.
        super.fromObject(obj);
        CPCPasswordSaltResponseMessage msg = (CPCPasswordSaltResponseMessage) obj;
        this.username = msg.username;
        this.passwordSalt = msg.passwordSalt;
        this.ldap = msg.ldap;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
