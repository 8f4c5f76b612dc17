/*
 * Response message filled after construction by setPasswordSalt with a user name, salt bytes and
 * an LDAP flag; fromObject copies base-class state and then those three fields, and toString
 * prints them in brackets.
 */
package com.ixlatra.service.ui.message;

/**
 * Contains the salt for a user's password.
 */
public class PasswordSaltResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -7241267159441302123L;

    private String username;

    private byte[] passwordSalt;

    /**
     * Set only together with the salt, through setPasswordSalt.
     */
    private boolean ldap;

    public PasswordSaltResponseMessage() {
    }

    /**
     * The three values are replaced together; the salt array is stored as passed, so later changes
     * to it by the caller show in the message.
     */
    public void setPasswordSalt(final String uname, final byte[] salt, final boolean ldap) {
        this.username = uname;
        this.passwordSalt = salt;
        this.ldap = ldap;
    }

    /**
     * @return Returns the username.
     */
    public String getUsername() {
        return this.username;
    }

    /**
     * @return Returns the passwordSalt.
     */
    public byte[] getPasswordSalt() {
        return this.passwordSalt;
    }

    public boolean isLdap() {
        return this.ldap;
    }

    @Override
    public void fromObject(final Object obj) {
        super.fromObject(obj);
        final PasswordSaltResponseMessage msg = (PasswordSaltResponseMessage) obj;
        this.username = msg.username;
        // Shares the source's salt array rather than copying its contents.
        this.passwordSalt = msg.passwordSalt;
        this.ldap = msg.ldap;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer(super.toString());
        buffer.append("[ ");
        buffer.append(", username=").append(this.username);
        buffer.append(", passwordSalt=").append(this.passwordSalt);
        buffer.append(", ldap=").append(this.ldap);
        buffer.append(" ]");
        return buffer.toString();
    }
}
