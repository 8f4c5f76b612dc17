/*
 * Holds the identity settings of a backup source, all set once in the constructor: account,
 * organization, password, guid, data key and private-password values. getChecksum writes every
 * field, in a fixed order, into one byte buffer and hashes it with MD5, so instances with equal
 * field values give equal checksums. toString prints the fields with the password masked and only
 * the data key's length shown.
 */
package com.renrilin.backup.identity;

import com.renrilin.crypto.MD5;
import com.renrilin.crypto.MD5Value;
import com.renrilin.utils.Utf8;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class BackupSourceIdentityProperties implements Serializable {

    private static final long serialVersionUID = 7862832822455601087L;

    private final String email;
    private final String orgName;
    private final int orgId;
    private final int parentOrgId;
    private final String userPassword;
    private final long sourceGuid;
    private final long targetGuid;
    /**
     * Stored and returned as given, with no copy, so a caller that changes the array later also
     * changes what getChecksum hashes.
     */
    private final byte[] dataKey;
    private final boolean privateDataPassword;

    public BackupSourceIdentityProperties(String email, String orgName, int orgId, int parentOrgId, String userPassword, long sourceGuid, long targetGuid,
        byte[] dataKey, boolean privateDataPassword) {
        super();
        this.email = email;
        this.orgName = orgName;
        this.orgId = orgId;
        this.parentOrgId = parentOrgId;
        this.userPassword = userPassword;
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
        this.dataKey = dataKey;
        this.privateDataPassword = privateDataPassword;
    }

    public String getEmail() {
        return email;
    }

    public String getOrgName() {
        return orgName;
    }

    public int getOrgId() {
        return orgId;
    }

    public int getParentOrgId() {
        return parentOrgId;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public long getSourceGuid() {
        return sourceGuid;
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    public byte[] getDataKey() {
        return dataKey;
    }

    public boolean isPrivateDataPassword() {
        return privateDataPassword;
    }

    /**
     * Null strings and a null key add zero bytes, so null and empty hash alike. Example: a 3-byte
     * email, a 1-byte org name, a null password and a 16-byte key give 3+1+4+4+0+8+8+16+1 = 45
     * bytes.
     */
    public final MD5Value getChecksum() {
        byte[] emailBytes = email != null ? Utf8.getBytes(email) : new byte[0];
        byte[] orgNameBytes = orgName != null ? Utf8.getBytes(orgName) : new byte[0];
        byte[] userPasswordBytes = userPassword != null ? Utf8.getBytes(userPassword) : new byte[0];

        // The capacity is exact: two 4-byte ints, two 8-byte longs and one byte for the flag (here
        // Byte is java.lang.Byte, so 8/8 = 1), plus the variable-length parts.
        ByteBuffer b = ByteBuffer.allocate(emailBytes.length + orgNameBytes.length + Integer.SIZE / java.lang.Byte.SIZE + Integer.SIZE / java.lang.Byte.SIZE
            + userPasswordBytes.length + Long.SIZE / java.lang.Byte.SIZE + Long.SIZE / java.lang.Byte.SIZE + (dataKey != null ? dataKey.length : 0)
            + Byte.SIZE / java.lang.Byte.SIZE);
        // The order of the puts fixes the hashed layout; reordering them changes every checksum.
        b.put(emailBytes);
        b.put(orgNameBytes);
        b.putInt(orgId);
        b.putInt(parentOrgId);
        b.put(userPasswordBytes);
        b.putLong(sourceGuid);
        b.putLong(targetGuid);
        if (dataKey != null)
            b.put(dataKey);
        // The flag is written as a single byte produced by com.renrilin.io.Byte.fromBoolean.
        b.put(com.renrilin.io.Byte.fromBoolean(privateDataPassword));
        b.flip();
        // array() returns the whole backing array, which is full because the capacity equals the
        // bytes written; flip has no effect on it.
        return new MD5Value(MD5.generateChecksum(b.array()));
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("BackupSourceIdentityProperties[");
        buffer.append("email = ").append(email);
        buffer.append(", orgName = ").append(orgName);
        buffer.append(", orgId = ").append(orgId);
        buffer.append(", parentOrgId = ").append(parentOrgId);
        // Shows only whether a password is set, never its value.
        buffer.append(", userPassword = ").append(userPassword != null ? "********" : null);
        buffer.append(", sourceGuid = ").append(sourceGuid);
        buffer.append(", targetGuid = ").append(targetGuid);
        buffer.append(", dataKey.length = ").append((dataKey != null ? dataKey.length : 0));
        buffer.append(", privateDataPassword = ").append(privateDataPassword);
        buffer.append("]");
        return buffer.toString();
    }
}
