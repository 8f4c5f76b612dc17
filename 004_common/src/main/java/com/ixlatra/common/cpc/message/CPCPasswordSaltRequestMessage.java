package com.ixlatra.common.cpc.message;

/**
 * Request the password salt for the user with the given username.
 */
public class CPCPasswordSaltRequestMessage extends CPCRequestMessage {
    private static final long serialVersionUID = 6158439604904433134L;

    /**
     * Null with the no-argument constructor until fromObject fills it.
     */
    private String username;

    // used to hold the value returned by the Ldap lookup for the user
    private transient Object ldapLookupResult;

    /**
     * Constructor for JMS/serializable requisite.
     */
    public CPCPasswordSaltRequestMessage() {
    }

    /**
     * Constructor.
     *
     * @param uname The username for the user. This should be the value the user
     * passes in the login request message.
     */
    public CPCPasswordSaltRequestMessage(String uname) {
        this.username = uname;
    }

    /**
     * Copies only username. The transient LDAP result is not serialized and keeps its value on
     * this instance.
     */
    @Override
    public void fromObject(Object obj) {
        CPCPasswordSaltRequestMessage msg = (CPCPasswordSaltRequestMessage) obj;
        this.username = msg.username;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    /**
     * @return The USERNAME of the user corresponding to the salt.
     */
    public String getUsername() {
        return username;
    }

    public Object getLdapLookupResult() {
        return this.ldapLookupResult;
    }

    /**
     * Transient, so the value lives only on the instance where it is set and is never sent.
     */
    public void setLdapLookupResult(final Object result) {
        this.ldapLookupResult = result;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getSimpleName()).append("@").append(this.hashCode());
        buffer.append("[ ");
        buffer.append("username=").append(this.username);
        buffer.append(" ]");
        return buffer.toString();
    }
}
