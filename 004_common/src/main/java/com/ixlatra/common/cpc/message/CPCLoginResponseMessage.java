/*
 * Carries the reply to a login request: the license, login and backup security keys, user and
 * organization details, password data with its salt, a social-network snapshot, free-form
 * properties and a default configuration. A server fills it through the setters, and fromObject
 * copies the fields from another instance after the base class copies its error set. Success or
 * failure comes from the inherited error set, not from any field here. getRemoteId returns the
 * class's serialVersionUID, so changing that constant also changes the id the messaging layer
 * sees.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.SecurityKey;
import com.ixlatra.common.license.CPLicense;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.utils.LangUtils;

import java.util.Date;
import java.util.Properties;

/**
 * Response to a login request.
 */
public class CPCLoginResponseMessage extends CPCResponseMessage implements ISecureMessage {
    private static final long serialVersionUID = 136962048763636368L;

    private CPLicense license;
    private SecurityKey loginKey;
    private SecurityKey backupKey1;
    private SecurityKey backupKey2;
    private boolean privateDataPassword;
    private String password;

    private byte[] passwordSalt;

    // one day in milliseconds
    private long reauthorizeInterval = 86400000L;

    private int userId;

    private String orgName;

    private CPCSocialNetworkChangedMessage social;

    /**
     * Starts as an empty Properties so that getProperty and setProperty work before any
     * setProperties call.
     */
    private Properties properties = new Properties();

    /** Config **/
    private Date configDate;
    private String defaultConfigXml;

    /**
     * Constructor for JMS/serializable requisite.
     */
    public CPCLoginResponseMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    /**
     * Return the license object.
     *
     * @return The license object.
     */
    public CPLicense getLicense() {
        return this.license;
    }

    /**
     * Set the license object.
     *
     * @param license
     */
    public void setLicense(CPLicense license) {
        this.license = license;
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

    /**
     * @return the privateDataPassword
     */
    public boolean isPrivateDataPassword() {
        return this.privateDataPassword;
    }

    /**
     * The two backup keys and the privateDataPassword flag can only be set together through this
     * method; none of them has a separate setter.
     */
    public void setBackupKeys(SecurityKey backupKey1, SecurityKey backupKey2, boolean privateDataPassword) {
        this.backupKey1 = backupKey1;
        this.backupKey2 = backupKey2;
        this.privateDataPassword = privateDataPassword;
    }

    public void setLoginKey(SecurityKey loginKey) {
        this.loginKey = loginKey;
    }

    public SecurityKey getLoginKey() {
        return this.loginKey;
    }

    /**
     * Holds 86,400,000 ms (24 × 60 × 60 × 1000) until setReauthorizeInterval or fromObject
     * replaces it; the setter accepts any long with no range check.
     */
    public long getReauthorizeInterval() {
        return reauthorizeInterval;
    }

    public void setReauthorizeInterval(long reauthInterval) {
        reauthorizeInterval = reauthInterval;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Returns the stored array itself, so writing into it changes the salt this message holds.
     */
    public byte[] getPasswordSalt() {
        return passwordSalt;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPasswordSalt(byte[] salt) {
        this.passwordSalt = salt;
    }

    /**
     * Returns null when the key is absent; the two-argument form returns defaultValue in that
     * case.
     */
    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public void setProperty(String name, String value) {
        properties.setProperty(name, value);
    }

    public Properties getProperties() {
        return properties;
    }

    /**
     * Copies the entries into the existing Properties object rather than keeping the argument, so
     * later changes to the argument do not show here; a null argument makes putAll throw
     * NullPointerException.
     */
    public void setProperties(Properties properties) {
        this.properties.clear();
        this.properties.putAll(properties);
    }

    /**
     * @return the configDate
     */
    public Date getConfigDate() {
        return this.configDate;
    }

    /**
     * @param configDate the configDate to set
     */
    public void setConfigDate(Date configDate) {
        this.configDate = configDate;
    }

    /**
     * @return the defaultConfigXml
     */
    public String getDefaultConfigXml() {
        return this.defaultConfigXml;
    }

    /**
     * @param defaultConfigXml the defaultConfigXml to set
     */
    public void setDefaultConfigXml(String defaultConfigXml) {
        this.defaultConfigXml = defaultConfigXml;
    }

    public void setSocial(CPCSocialNetworkChangedMessage social) {
        this.social = social;
    }

    public CPCSocialNetworkChangedMessage getSocial() {
        return this.social;
    }

    @Override
    public void fromObject(Object obj) {
        // The base call comes first so the copy keeps the source's error set and success state.
        // The assignments after it share references, so properties, the salt array and the social
        // message become the same objects as in the source, and a later setProperties on either
        // message clears and refills both.
        super.fromObject(obj);
        CPCLoginResponseMessage msg = (CPCLoginResponseMessage) obj;
        this.license = msg.license;
        this.backupKey1 = msg.backupKey1;
        this.backupKey2 = msg.backupKey2;
        this.privateDataPassword = msg.privateDataPassword;
        this.loginKey = msg.loginKey;
        this.reauthorizeInterval = msg.reauthorizeInterval;
        this.userId = msg.userId;
        this.orgName = msg.orgName;
        this.properties = msg.properties;
        this.password = msg.password;
        this.passwordSalt = msg.passwordSalt;
        this.social = msg.social;
        this.configDate = msg.configDate;
        this.defaultConfigXml = msg.defaultConfigXml;
    }

    @Override
    public String toString() {
        // Adds the keys only when they are set and reports only whether a password exists, never
        // its value; the salt and config fields are not printed, and the base class text is
        // appended last.
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getSimpleName()).append("@").append(this.hashCode());
        buffer.append("[ ");
        buffer.append(", userId=").append(this.userId);
        buffer.append(", license=").append(license);
        if (this.loginKey != null) {
            buffer.append(", loginKey=" + this.loginKey.toString());
        }

        if (this.backupKey1 != null) {
            buffer.append(", backupKey1=" + this.backupKey1.toString());
        }
        if (this.backupKey2 != null) {
            buffer.append(", backupKey2=" + this.backupKey2.toString());
        }

        buffer.append(", orgName=").append(this.orgName);
        buffer.append(", privateDataPassword=").append(this.privateDataPassword);
        buffer.append(", passwordExists=").append(LangUtils.hasValue(this.password));
        buffer.append(", reauthorizeInterval=").append(this.reauthorizeInterval);
        buffer.append(", social=").append(this.social);
        buffer.append(", super=" + super.toString());
        buffer.append(" ]");
        return buffer.toString();
    }
}
