/*
 * Models one computer in the peer network: its GUID, name, user id, address, backup roles, and a
 * Properties map. The map holds the self, own and CPC flags, the server roles, the disconnect code
 * and other keyed settings. Flags in the map are stored as the text true or removed, and the
 * setters keep CPC apart from own and self, with self implying own. toProperty and fromProperty
 * turn a computer into one comma-separated line of seventeen fields and back, so both must keep
 * the same field order. clone gives the copy its own Properties map, and the connected time is
 * transient, so Java serialization drops it.
 */
package com.ixlatra.common;

import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.peer.PeerLocation;
import com.renrilin.utils.AppUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;
import com.renrilin.utils.UniqueId;

import java.io.Serializable;
import java.util.Properties;

public class Computer extends PeerLocation implements Serializable, IComputer, Cloneable {
    private static final long serialVersionUID = 2361822460649677264L;

    public static final String PROPERTY_SEP = ",";

    private static final String NULL = "null";

    /**
     * Non-null marks this as a child computer, and isConnected treats any child as connected.
     */
    private Long parentGuid;

    private String name;

    private int userId;

    private boolean source;

    private boolean availableTarget;

    private boolean target;

    /**
     * Zero means not connected. setConnectedTimeInMillis ignores writes for a self computer, so
     * there it normally stays zero and the getter substitutes the current time.
     */
    private transient long connectedTimeInMillis;

    private long offeredBytesOnTarget;

    private boolean deleted = false;

    /**
     * The backup set code used on this computer. Only relevant if this computer is an owned computer (isOwn() == true).
     */
    private String backupCode;

    /**
     * setProperties refills this same object rather than swapping it, so a map obtained from
     * getProperties keeps seeing the current flags; only clone gives the copy a new one.
     */
    private Properties properties = new Properties();

    public Computer() {

    }

    public Computer(long guid) {
        setPeerId(guid);
    }

    public Computer(long guid, String name, int userId, boolean self, boolean host, boolean own, boolean source,
            boolean target, boolean connected) {
        setPeerId(guid);
        setName(name);
        setUserId(userId);

        // Order matters. setCpc(true) removes OWN and SELF, and setOwn(true) then removes CPC, so
        // host and own both true end as own only, while self and host true with own false end as
        // CPC only. A GUID equal to INITIAL_CPC_GUID still reads as CPC. setSelf also runs before
        // the connected time is set, so for a self computer the connected argument has no effect.
        setSelf(self);
        setCpc(host);
        setOwn(own);

        setSource(source);
        // availableTarget is set before target so that setTarget's assertion holds. Both take the
        // same target argument.
        setAvailableTarget(target);
        setTarget(target);

        // Set connected time to "now" if connected
        setConnectedTimeInMillis((connected) ? Time.getNowInMillis() : 0);
    }

    public Computer(long guid, ILocation location) {
        super(guid, location);
    }

    public long getGuid() {
        return getPeerId();
    }

    public void setGuid(long guid) {
        setPeerId(guid);
    }

    public Long getParentGuid() {
        return parentGuid;
    }

    public void setParentGuid(Long parentGuid) {
        this.parentGuid = parentGuid;
    }

    public boolean isChild() {
        return parentGuid != null;
    }

    @Override
    public boolean isHost() {
        // Host uses the same test as isCpc: the initial CPC GUID or a true CPC property.
        return isCpc();
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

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

    public boolean isPropertyTrue(String lName) {
        // Matches the text true case-insensitively. A missing key gives null and so false, which
        // is why a removed flag and a stored false read the same.
        return Boolean.TRUE.toString().equalsIgnoreCase(getProperty(lName));
    }

    public void setProperties(Properties properties) {
        // Clears and refills in place, so the argument's values replace every flag set earlier,
        // including self, own and CPC.
        this.properties.clear();
        this.properties.putAll(properties);
    }

    @Override
    public String getFullAddress() {
        // Joins address and port with a colon, e.g. host and 4242 give host:4242. A null address
        // shows as the text null.
        return getAddress() + ":" + getPort();
    }

    @Override
    public boolean isSource() {
        return source;
    }

    public void setSource(boolean source) {
        this.source = source;
    }

    public boolean isAvailableTarget() {
        return availableTarget;
    }

    public void setAvailableTarget(boolean availableTarget) {
        this.availableTarget = availableTarget;
    }

    public boolean isTarget() {
        return target;
    }

    public void setTarget(boolean target) {
        // This assertion only runs with -ea. A target must also be an available target, so call
        // setAvailableTarget(true) first.
        assert !target || availableTarget;
        this.target = target;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        // Falls back to the address when LangUtils.hasValue rejects the name.
        if (!LangUtils.hasValue(name)) {
            return getAddress();
        }
        return name;
    }

    public boolean hasName() {
        return LangUtils.hasValue(name);
    }

    public void setName(String name) {
        if (LangUtils.hasValue(name)) {
            // Names longer than 30 characters are cut down, so a 45-character name keeps only
            // characters 0 to 29.
            if (name.length() > 30) {
                name = name.substring(0, 30);
            }
        }
        this.name = name;
    }

    public boolean isConnected() {
        // A self or child computer counts as connected whatever its time; any other computer needs
        // a time above zero.
        return isSelf() || isChild() || connectedTimeInMillis > 0;
    }

    public void setConnectedTimeInMillis(long connectedTimeInMillis) {
        // Writes are dropped once the computer is self, so the stored time depends on whether
        // setSelf ran first.
        if (!isSelf()) {
            this.connectedTimeInMillis = connectedTimeInMillis;
        }
    }

    public long getConnectedTimeInMillis() {
        // For a self computer with no stored time, this reports the current time instead of zero.
        if (connectedTimeInMillis == 0 && isSelf()) {
            return Time.getNowInMillis();
        }
        return connectedTimeInMillis;
    }

    public long getOfferedBytesOnTarget() {
        return offeredBytesOnTarget;
    }

    public void setOfferedBytesOnTarget(long offeredBytesOnTarget) {
        this.offeredBytesOnTarget = offeredBytesOnTarget;
    }

    public void setPublicLocation(Location publicLocation) {
        // Kept only in the properties map under PA, as the location's full address text.
        setProperty(Property.PUBLIC_ADDRESS, publicLocation.getFullAddress());
    }

    public Location getPublicLocation() {
        String hostPort = getProperty(Property.PUBLIC_ADDRESS);
        if (hostPort != null) {
            // Rebuilds a Location from the stored text; returns null when no public address was
            // set.
            return new Location(hostPort);
        }
        return null;
    }

    @Override
    public boolean isCpc() {
        // A GUID equal to INITIAL_CPC_GUID (42) is CPC regardless of the properties, so
        // setCpc(false) cannot clear it for that computer.
        return (getGuid() == INITIAL_CPC_GUID || isPropertyTrue(Property.CPC));
    }

    @Override
    public boolean isOwn() {
        return isPropertyTrue(Property.OWN);
    }

    @Override
    public boolean isSelf() {
        return isPropertyTrue(Property.SELF);
    }

    public void setCpc(boolean cpc) {
        // Passes the flag on to setHost before updating CPC in the properties map.
        setHost(cpc);
        if (cpc) {
            properties.setProperty(Property.CPC, Boolean.toString(cpc));

            // These cannot be true at the same time.
            properties.remove(Property.OWN);
            properties.remove(Property.SELF);
        } else {
            properties.remove(Property.CPC);
        }
    }

    /**
     * Mutually exclusive with cpc
     */
    public void setOwn(boolean own) {
        // Setting own clears CPC but leaves SELF unchanged. Clearing own also clears SELF, since
        // self requires own.
        if (own) {
            properties.setProperty(Property.OWN, Boolean.toString(own));

            // These cannot be true at the same time.
            properties.remove(Property.CPC);
        } else {
            properties.remove(Property.OWN);

            properties.remove(Property.SELF);
        }
    }

    public void setSelf(boolean self) {
        if (self) { // own must be true in order to be true
            properties.setProperty(Property.SELF, Boolean.toString(self));
            // setOwn(true) here also drops any CPC flag.
            setOwn(true);
        } else {
            properties.remove(Property.SELF);
        }
    }

    /**
     * A server of a provider cluster, as the authority marks it in the properties.
     */
    public boolean isServer() {
        return isPropertyTrue(Property.SERVER);
    }

    public boolean isProviderAuthority() {
        return isPropertyTrue(Property.PROVIDER_AUTHORITY);
    }

    public void setProviderAuthority(boolean providerAuthority) {
        setFlag(Property.PROVIDER_AUTHORITY, providerAuthority);
    }

    public boolean isProviderDestination() {
        return isPropertyTrue(Property.PROVIDER_DESTINATION);
    }

    public void setProviderDestination(boolean providerDestination) {
        setFlag(Property.PROVIDER_DESTINATION, providerDestination);
    }

    public void setProviderAuthorityGuid(long providerAuthorityGuid) {
        // Stored as decimal text under PAGUID, e.g. 42 becomes the text 42.
        setProperty(Property.PROVIDER_AUTHORITY_GUID, String.valueOf(providerAuthorityGuid));
    }

    public void setStorageServer(boolean storageServer) {
        setFlag(Property.STORAGE_SERVER, storageServer);
    }

    public void setRestoreServer(boolean restoreServer) {
        setFlag(Property.RESTORE_SERVER, restoreServer);
    }

    /**
     * The destination of the cluster this server restores from; null removes it.
     */
    public void setDestinationGuid(Long destinationGuid) {
        if (destinationGuid == null) {
            properties.remove(Property.DESTINATION_GUID);
        } else {
            setProperty(Property.DESTINATION_GUID, destinationGuid.toString());
        }
    }

    /**
     * True is stored as the text true and false removes the key, so the map never holds a false
     * entry for these flags and isPropertyTrue reads absence as false.
     */
    private void setFlag(String key, boolean on) {
        if (on) {
            setProperty(key, Boolean.TRUE.toString());
        } else {
            properties.remove(key);
        }
    }

    @Override
    public DisconnectedCode getDisconnectedCode() {
        final String value = getProperty(Property.DISCONNECTED_CODE, DisconnectedCode.NONE.name());
        // valueOf throws IllegalArgumentException when the stored text is not a constant name. A
        // missing key yields NONE.
        final DisconnectedCode code = DisconnectedCode.valueOf(value);
        return code;
    }

    public void setDisconnectedCode(DisconnectedCode code) {
        if (code == null) {
            // Null is stored as NONE, so after this call the key always holds a valid constant
            // name.
            code = DisconnectedCode.NONE;
        }
        setProperty(Property.DISCONNECTED_CODE, code.name());
    }

    @Override
    public long getReconnectTime() {
        final String value = getProperty(Property.RECONNECT_TIME, "0");
        // A missing key gives 0, and text that is not a long throws NumberFormatException.
        return Long.parseLong(value);
    }

    public void setReconnectTime(long time) {
        setProperty(Property.RECONNECT_TIME, "" + time);
    }

    public void setBackupCode(String backupCode) {
        this.backupCode = backupCode;
    }

    public String getBackupCode() {
        return backupCode;
    }

    public String toProperty() {
        // Writes the fields in the same order fromProperty reads them: guid, name, address, port,
        // user id, self, own, CPC, target, source, available target, connected time, deleted,
        // offered bytes, backup code, parent GUID, properties. The raw connected-time field is
        // written, so a self computer writes 0 rather than now.
        final StringBuffer flat = new StringBuffer();

        // always has a value
        flat.append(getGuid());

        // name
        writeNext(flat, getName());

        // dns
        writeNext(flat, getAddress());

        // port
        flat.append(PROPERTY_SEP).append(getPort());

        // external user id
        flat.append(PROPERTY_SEP).append(getUserId());

        // self
        writeNext(flat, String.valueOf(isSelf()));

        // own
        writeNext(flat, String.valueOf(isOwn()));

        // cpc
        writeNext(flat, String.valueOf(isCpc()));

        // target
        writeNext(flat, String.valueOf(isTarget()));

        // source
        writeNext(flat, String.valueOf(isSource()));

        // target available
        writeNext(flat, String.valueOf(isAvailableTarget()));

        // connectTimeMillis
        writeNext(flat, String.valueOf(connectedTimeInMillis));

        // deleted
        writeNext(flat, String.valueOf(isDeleted()));

        // offeredBytes on target
        writeNext(flat, String.valueOf(getOfferedBytesOnTarget()));

        // Goes through writeNext like the name: commas become spaces and bars become {!}.
        writeNext(flat, getBackupCode());

        // A missing parent is passed as null, so only the separator is written for this field.
        writeNext(flat, parentGuid != null ? String.valueOf(parentGuid) : null);

        // properties
        flat.append(PROPERTY_SEP).append(AppUtil.toString(properties));

        return flat.toString();
    }

    /**
     * @return the server node that holds this (hosted) computer's archives, from its "nodeGuid"
     *         property; null when it has none
     */
    public Long getNodeGuid() {
        String v = getProperty("nodeGuid");
        // An empty value counts as absent. Non-numeric text throws NumberFormatException from
        // Long.valueOf.
        return v == null || v.isEmpty() ? null : Long.valueOf(v);
    }

    /**
     * @return a new computer GUID
     */
    public static long generateId() {
        return UniqueId.generateId();
    }

    public static Computer fromProperty(String property) {
        // Returns null for input without a value. Otherwise field 0 must parse as a long, or
        // NumberFormatException propagates.
        if (!LangUtils.hasValue(property)) {
            return null;
        }

        int next = 0;
        // String.split drops trailing empty fields. If the last fields are empty the array is
        // shorter, and parsing stops early through the IndexOutOfBoundsException catch below.
        final String[] values = property.trim().split(PROPERTY_SEP);

        // always has a value
        final long uid = Long.parseLong(values[next++].trim());

        Computer c = new Computer(uid);
        try {
            // name
            c.setName(readNext(values, next++));

            // dns
            c.setAddress(readNext(values, next++));

            // port
            String v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                // Unlike the connected time, a bad port, user id, offered byte count or parent
                // GUID throws NumberFormatException out of this method, since only
                // IndexOutOfBoundsException is caught.
                c.setPort(Integer.parseInt(v));
            }

            // external user id
            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                c.setUserId(Integer.parseInt(v));
            }

            // self
            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                final boolean b = Boolean.parseBoolean(v);
                // Only a true value is applied; false leaves the flag unset, which reads the same.
                if (b) {
                    c.setSelf(true);
                }
            }

            // own
            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                final boolean b = Boolean.parseBoolean(v);
                if (b) {
                    c.setOwn(true);
                }
            }

            // cpc
            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                final boolean b = Boolean.parseBoolean(v);
                if (b) {
                    // setCpc(true) removes the OWN and SELF flags set just above, so a record
                    // marked both own and CPC comes back as CPC only until the properties field is
                    // applied.
                    c.setCpc(true);
                }
            }

            // target
            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                // Assigned to the field directly because availableTarget is read two fields later;
                // setTarget's assertion would otherwise fail on a target record.
                c.target = Boolean.parseBoolean(v);
            }

            // source
            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                c.setSource(Boolean.parseBoolean(v));
            }

            // online target available
            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                c.availableTarget = Boolean.parseBoolean(v);
            }

            // connectedTimeInMillis
            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                try {
                    // Has no effect when the record was marked self, since setSelf already ran
                    // above.
                    c.setConnectedTimeInMillis(Long.parseLong(v));
                } catch (NumberFormatException e) {
                    // Old connected compatibility
                    final boolean connected = Boolean.parseBoolean(v);
                    // A non-numeric value is read as a boolean: true sets the connected time to
                    // now, and anything else sets it to 0.
                    c.setConnectedTimeInMillis((connected) ? Time.getNowInMillis() : 0L);
                }
            }

            // deleted
            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                c.setDeleted(Boolean.parseBoolean(v));
            }

            // offeredBytes on target
            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                c.setOfferedBytesOnTarget(Long.parseLong(v));
            }

            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                c.setBackupCode(v);
            }

            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                c.setParentGuid(new Long(v));
            }

            // properties
            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                final Properties props = AppUtil.fromString(v);
                // setProperties clears the map first, so the self, own and CPC flags set from the
                // earlier fields are replaced by whatever this properties text holds.
                c.setProperties(props);
            }
        } catch (IndexOutOfBoundsException e) { /* Older, shorter records simply stop here */
        }

        // These assertions only run with -ea. They check that CPC and own exclude each other, that
        // self implies own, that target implies available target, and that only an own computer
        // has a backup code.
        assert !c.isCpc() || !c.isOwn();
        assert !c.isSelf() || c.isOwn();
        assert !c.isTarget() || c.isAvailableTarget();
        assert c.isOwn() || !LangUtils.hasValue(c.getBackupCode());

        return c;
    }

    private static String readNext(String[] values, int next) throws IndexOutOfBoundsException {
        // Running past the array marks a short record; fromProperty catches this and keeps what it
        // has read so far.
        if (values.length <= next) {
            throw new IndexOutOfBoundsException();
        }

        String v = values[next];
        if (v != null) { // Null Pivot
            v = v.trim();
        }

        if (LangUtils.hasValue(v)) { // Space Pivot
            // Restores the bars that writeNext encoded as {!}. Commas that writeNext turned into
            // spaces are not restored.
            v = v.replaceAll("\\{\\!\\}", "\\|");
        }

        // The literal text null reads back as null; an empty field is returned as it is.
        return NULL.equals(v) ? null : v;
    }

    private static void writeNext(StringBuffer flat, String value) {
        flat.append(PROPERTY_SEP);
        if (LangUtils.hasValue(value)) {
            // Example: a, b|c becomes a b{!}c, and a,b becomes a b, so no value can add an extra
            // field to the line.
            value = value.replaceAll(PROPERTY_SEP + " ", " "); // Separator Pivot
            value = value.replaceAll(PROPERTY_SEP, " "); // Delimeter Pivot
            value = value.replaceAll("\\|", "\\{\\!\\}"); // Space Pivot
            flat.append(value);
        }
    }

    @Override
    public Object clone() {
        try {
            final Computer clone = (Computer) super.clone();
            // super.clone is shallow. Giving the copy its own Properties keeps flag changes on one
            // computer from showing up on the other.
            clone.properties = new Properties();
            clone.properties.putAll(this.properties);

            return clone;
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(getClass()));
        buffer.append("@").append(hashCode());
        buffer.append("[ ");

        buffer.append("guid=").append(getGuid());
        if (parentGuid != null) {
            buffer.append(", parentGuid=").append(parentGuid);
        }
        buffer.append(", location=").append(getFullAddress());
        buffer.append(", name=").append(getName());
        buffer.append(", userId=").append(getUserId());

        buffer.append(", self=").append(isSelf());
        buffer.append(", own=").append(isOwn());
        buffer.append(", cpc=").append(isCpc());
        buffer.append(", source=").append(isSource());
        buffer.append(", target=").append(isTarget());
        buffer.append(", isAvailableTarget=").append(isAvailableTarget());

        buffer.append(", connected=").append(isConnected());
        buffer.append(", deleted=").append(isDeleted());

        buffer.append(" ]");
        return buffer.toString();
    }
}
