/*
 * Holds one user as a serializable bean that can be cloned. Plain fields keep the identity, the
 * organization and the offer settings. Flags and optional text are kept in a Properties map under
 * Property keys, where a false flag or null text is stored as a missing key. getDisplayName
 * chooses the best name for display. toProperty flattens every field, the map included, into one
 * string, so two users can be compared as strings. clone copies the map so the copy and the
 * original can be changed apart.
 */
package com.ixlatra.common;

import com.renrilin.utils.AppUtil;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;
import java.util.Properties;

/**
 * A member of the social network. Nickname, friendship initiator, space request code, LDAP and
 * the e-mail origin live in the properties map, so they travel with it.
 */
public class User implements Serializable, IUser, Cloneable {
    private static final long serialVersionUID = -2493318446717208264L;

    /**
     * Goes between the fields of the toProperty record.
     */
    private static final String SEP = ",";

    private int userId;

    private String firstName;

    private String lastName;

    private String email;

    private String orgName;

    private int orgId;

    private int parentOrgId;

    private String friendshipStatus;

    private boolean offered;

    /**
     * Starts at OFFERED_BYTES_AUTOMATIC and keeps that value until setOfferedBytes is called.
     */
    private long offeredBytes = OFFERED_BYTES_AUTOMATIC;

    /**
     * Has three states: null (the user never chose), true or false.
     */
    private Boolean autoOfferSelf;

    /**
     * Backs the nickname, the space request code and the three boolean flags; it is replaced only
     * in clone, and setProperties copies into it.
     */
    private Properties properties = new Properties();

    public User() {
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public int getOrgId() {
        return orgId;
    }

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }

    public int getParentOrgId() {
        return parentOrgId;
    }

    public void setParentOrgId(int parentOrgId) {
        this.parentOrgId = parentOrgId;
    }

    public String getFriendshipStatus() {
        return friendshipStatus;
    }

    public void setFriendshipStatus(String friendshipStatus) {
        this.friendshipStatus = friendshipStatus;
    }

    /**
     * The constant comes first, so a null status gives false instead of throwing.
     */
    public boolean isInvited() {
        return FriendshipStatus.INVITED.equals(friendshipStatus);
    }

    public boolean isAccepted() {
        return FriendshipStatus.ACCEPTED.equals(friendshipStatus);
    }

    public boolean isDeclined() {
        return FriendshipStatus.DECLINED.equals(friendshipStatus);
    }

    public boolean isOffered() {
        return offered;
    }

    public void setOffered(boolean offered) {
        this.offered = offered;
    }

    public long getOfferedBytes() {
        return offeredBytes;
    }

    public void setOfferedBytes(long offeredBytes) {
        this.offeredBytes = offeredBytes;
    }

    /**
     * Null when the user never chose; callers then apply their own default.
     */
    public Boolean isAutoOfferSelf() {
        return autoOfferSelf;
    }

    public void setAutoOfferSelf(Boolean autoOfferSelf) {
        this.autoOfferSelf = autoOfferSelf;
    }

    public String getNickname() {
        return properties.getProperty(Property.NICKNAME);
    }

    public void setNickname(String nickname) {
        setOrRemove(Property.NICKNAME, nickname);
    }

    public String getRequestSpaceCode() {
        return properties.getProperty(Property.REQUEST_SPACE_CODE);
    }

    public void setRequestSpaceCode(String code) {
        setOrRemove(Property.REQUEST_SPACE_CODE, code);
    }

    /**
     * An unset code gives null, so the result is then false.
     */
    public boolean isRequestForSpace() {
        return RequestSpaceCode.REQUESTED.equals(getRequestSpaceCode());
    }

    /**
     * True when this user sent the friendship invitation.
     */
    public boolean isFriendshipInitiator() {
        // parseBoolean gives false for a missing key and true only for "true" in any letter case.
        return Boolean.parseBoolean(properties.getProperty(Property.INITIATOR));
    }

    public void setFriendshipInitiator(boolean initiator) {
        // false removes the key instead of storing "false", so an unset flag and a false flag read
        // and flatten the same.
        setOrRemove(Property.INITIATOR, initiator ? Boolean.TRUE.toString() : null);
    }

    public boolean isLdap() {
        return Boolean.parseBoolean(properties.getProperty(Property.LDAP));
    }

    public void setLdap(boolean ldap) {
        setOrRemove(Property.LDAP, ldap ? Boolean.TRUE.toString() : null);
    }

    public boolean isEmailFromAuthorityLocationConfig() {
        return Boolean.parseBoolean(properties.getProperty(Property.EMAIL_FROM_AUTHORITY_LOCATION_CONFIG));
    }

    public void setEmailFromAuthorityLocationConfig(boolean fromConfig) {
        setOrRemove(Property.EMAIL_FROM_AUTHORITY_LOCATION_CONFIG, fromConfig ? Boolean.TRUE.toString() : null);
    }

    /**
     * Properties is a Hashtable and rejects null values, so null removes the key instead of
     * storing it.
     */
    private void setOrRemove(String key, String value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
    }

    /**
     * Gives back the live map, so changes made through it change this user.
     */
    public Properties getProperties() {
        return properties;
    }

    /**
     * Copies entries into the existing map instead of keeping the caller's map, so later changes
     * to the argument don't reach this user; null leaves the map empty.
     */
    public void setProperties(Properties properties) {
        this.properties.clear();
        if (properties != null) {
            this.properties.putAll(properties);
        }
    }

    /**
     * "First Last" when either name is known, else the nickname, else the e-mail.
     */
    public String getDisplayName() {
        // Example: firstName " Ann " and a lastName with no value give "Ann"; with both names
        // missing and nickname "ann77" the result is "ann77"; with that also missing it is the
        // e-mail, which may be null.
        StringBuilder sb = new StringBuilder();
        if (LangUtils.hasValue(firstName)) {
            sb.append(firstName.trim());
        }
        if (LangUtils.hasValue(lastName)) {
            // The space is added only when a first name was already written.
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(lastName.trim());
        }
        if (sb.length() > 0) {
            return sb.toString();
        }
        if (LangUtils.hasValue(getNickname())) {
            return getNickname();
        }
        return email;
    }

    /**
     * One comma-separated record of every field, used to tell whether a user changed.
     */
    public String toProperty() {
        // Null fields print as "null" and false flags are missing from the map, so a user with
        // userId 7 and nothing else set starts "7,null,null,null,null,0,0,null,false," followed by
        // offeredBytes.
        StringBuilder flat = new StringBuilder();
        flat.append(userId);
        flat.append(SEP).append(firstName);
        flat.append(SEP).append(lastName);
        flat.append(SEP).append(email);
        flat.append(SEP).append(orgName);
        flat.append(SEP).append(orgId);
        flat.append(SEP).append(parentOrgId);
        flat.append(SEP).append(friendshipStatus);
        flat.append(SEP).append(offered);
        flat.append(SEP).append(offeredBytes);
        flat.append(SEP).append(autoOfferSelf);
        flat.append(SEP).append(AppUtil.toString(properties));
        return flat.toString();
    }

    @Override
    public Object clone() {
        try {
            // super.clone copies fields shallowly, so the properties map would be shared without
            // the new map below.
            User clone = (User) super.clone();
            clone.properties = new Properties();
            clone.properties.putAll(this.properties);
            return clone;
        } catch (CloneNotSupportedException e) {
            // Can't happen while User implements Cloneable.
            throw new InternalError();
        }
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        // hashCode is not overridden here, so this is Object's hashCode.
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode());
        buffer.append("[ userId=").append(userId);
        // Uses the display-name fallbacks, so it may show the nickname or the e-mail.
        buffer.append(", name=").append(getDisplayName());
        buffer.append(", email=").append(email);
        buffer.append(", orgName=").append(orgName);
        buffer.append(", friendshipStatus=").append(friendshipStatus);
        buffer.append(", offered=").append(offered);
        buffer.append(", offeredBytes=").append(offeredBytes);
        buffer.append(", properties=").append(properties);
        buffer.append(" ]");
        return buffer.toString();
    }
}
