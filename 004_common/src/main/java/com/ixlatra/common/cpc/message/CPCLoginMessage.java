package com.ixlatra.common.cpc.message;

import com.ixlatra.common.SecurityKey;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.utils.LangUtils;

import java.util.Properties;

/**
 * Request message for logging into the Backup Service using given credentials.
 */
public class CPCLoginMessage extends CPCRequestMessage implements ISecureMessage {
    /**
     * Also returned by getRemoteId, so changing it changes both the serialized form and the remote
     * id of this message.
     */
    private static final long serialVersionUID = -4175573412081964802L;

    /** User's guid. */
    private long guid;

    /** User's e-mail. */
    private String email;

    /** User's password. */
    private String password;

    /** Login Key */
    private SecurityKey loginKey;

    /** Whether this is a registration request. */
    private boolean register;

    /** User's registrationKey, needed if this is a registration request. */
    private String registrationKey;

    /** Application code of the client. */
    private String appCode;

    /** User's computer name. */
    private String computerName;

    /** User's address. */
    private String address;

    /** User's port. */
    private int port;

    /** User's First Name. */
    private String firstName;

    /** User's Last Name. */
    private String lastName;

    /** System properties */
    private Properties properties;

    private boolean proClient;

    /** backup keys */
    private SecurityKey backupKey1;
    /**
     * Only the password constructor sets the backup keys. The key constructor leaves both null.
     */
    private SecurityKey backupKey2;

    // used to hold the value returned by the Ldap lookup for the user
    private transient Object ldapLookupResult;

    /**
     * Constructor for JMS/serializable requisite.
     */
    public CPCLoginMessage() {
    }

    /**
     * Create a new Login message.
     *
     * @param email
     * @param password
     * @param guid
     * @param appCode
     * @param register
     * @param firstName
     * @param lastName
     * @param registrationKey
     * @param computerName
     * @param address
     * @param port
     * @param proClient
     * @param backupKey1
     * @param backupKey2
     */
    public CPCLoginMessage(String email, String password, long guid, String appCode, boolean register, String firstName, String lastName, String registrationKey, String computerName,
            String address, int port, boolean proClient, SecurityKey backupKey1, SecurityKey backupKey2) {
        // Asserts run only when assertions are enabled (-ea). Otherwise a zero guid or an empty
        // email or password passes through unchecked.
        assert guid > 0;
        assert LangUtils.hasValue(email);
        assert LangUtils.hasValue(password);
        this.guid = guid;
        this.email = email;
        this.password = password;
        this.appCode = appCode;
        this.register = register;
        this.registrationKey = registrationKey;
        this.computerName = computerName;
        this.address = address;
        this.port = port;
        this.firstName = firstName;
        this.lastName = lastName;
        this.proClient = proClient;
        this.backupKey1 = backupKey1;
        this.backupKey2 = backupKey2;
    }

    // login via security key
    public CPCLoginMessage(String email, SecurityKey loginKey, long guid, String appCode, String computerName, String address, int port,
            boolean proClient) {
        // Same checks as the password constructor, except the login key takes the place of the
        // password. Password, register, registrationKey, the names and properties stay null or
        // false.
        assert guid > 0;
        assert LangUtils.hasValue(email);
        assert loginKey != null && loginKey.size() > 0;
        this.guid = guid;
        this.email = email;
        this.loginKey = loginKey;
        this.appCode = appCode;
        this.computerName = computerName;
        this.address = address;
        this.port = port;
        this.proClient = proClient;
        // Explicit nulls mean a key login never carries backup keys.
        this.backupKey1 = null;
        this.backupKey2 = null;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    /**
     * True only with no password, no registration and a login key present. A message built by the
     * key constructor qualifies; one holding both a password and a key does not.
     */
    public boolean isAutoLoginViaSecurityKey() {
        return !LangUtils.hasValue(password) && !isRegister() && getLoginKey() != null;
    }

    /**
     * @return Returns the email.
     */
    public String getEmail() {
        return email;
    }

    /**
     * @return Returns the password.
     */
    public String getPassword() {
        return password;
    }

    public SecurityKey getLoginKey() {
        return loginKey;
    }

    /**
     * @return Returns the appCode.
     */
    public String getAppCode() {
        return appCode;
    }

    public boolean isRegister() {
        return register;
    }

    public String getRegistrationKey() {
        return registrationKey;
    }

    /**
     * @return Returns the guid.
     */
    public long getGuid() {
        return guid;
    }

    /**
     * @return Returns the address.
     */
    public String getAddress() {
        return address;
    }

    /**
     * @return Returns the port.
     */
    public int getPort() {
        return port;
    }

    public String getComputerName() {
        return computerName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public Properties getProperties() {
        return properties;
    }

    /**
     * Neither constructor sets this, so it is null until set. The caller's object is stored, not a
     * copy.
     */
    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public boolean isProClient() {
        return this.proClient;
    }

    /**
     * @return the backupKey1
     */
    public SecurityKey getBackupKey1() {
        return this.backupKey1;
    }

    /**
     * @return the backupKey2
     */
    public SecurityKey getBackupKey2() {
        return this.backupKey2;
    }

    public Object getLdapLookupResult() {
        return this.ldapLookupResult;
    }

    public void setLdapLookupResult(final Object result) {
        this.ldapLookupResult = result;
    }

    /**
     * Copies every serialized field. The transient ldapLookupResult is not copied and keeps its
     * value on this instance. A non-CPCLoginMessage argument throws ClassCastException at the
     * cast.
     */
    @Override
    public void fromObject(Object obj) {

        final CPCLoginMessage msg = (CPCLoginMessage) obj;
        this.guid = msg.guid;
        this.email = msg.email;
        this.password = msg.password;
        this.appCode = msg.appCode;
        this.register = msg.register;
        this.registrationKey = msg.registrationKey;
        this.computerName = msg.computerName;
        this.address = msg.address;
        this.port = msg.port;
        this.firstName = msg.firstName;
        this.lastName = msg.lastName;
        this.loginKey = msg.loginKey;
        this.properties = msg.properties;
        this.proClient = msg.proClient;
        this.backupKey1 = msg.backupKey1;
        this.backupKey2 = msg.backupKey2;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode());
        buffer.append("[ ");
        buffer.append("guid=").append(this.guid);
        buffer.append(", email=").append(this.email);
        // With a login key, the key's own toString is logged and the password branch is skipped.
        // Otherwise only whether a password exists is printed, never its value.
        if (this.loginKey != null) {
            buffer.append(", loginKey=").append(this.loginKey.toString());
        }
        else {
            buffer.append(", password=").append(LangUtils.hasValue(this.password));
            buffer.append(", register=").append(this.register);
            buffer.append(", registrationKey=").append(this.registrationKey);
        }
        buffer.append(", proClient=").append(this.proClient);
        buffer.append(", address=").append(this.address).append(":").append(this.port);
        buffer.append(", computerName = ").append(this.computerName);
        buffer.append(" ]");
        return buffer.toString();
    }
}
