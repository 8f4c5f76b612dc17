/*
 * Serializable holder for Mac file catalog metadata: node flags, five timestamps, owner, group,
 * access, mode, and Finder type, creator and flags. fromFSCatalogInfo fills it from a FileManager
 * catalog record, and toFSCatalogInfo builds a new record from it, so the two are used as capture
 * and restore. toFinderInfo writes the Finder part into a byte buffer. Dates are kept as Java
 * millisecond times rather than in the catalog's own date form.
 */
package com.renrilin.os.mac.metadata;

import com.renrilin.os.mac.io.FileManager;
import com.renrilin.os.metadata.AMetadata;
import com.renrilin.utils.Os;

import java.nio.ByteBuffer;
import java.util.Date;

public class MacMetadataV1 extends AMetadata {
    private static final long serialVersionUID = -7702684322066369361L;

    private int nodeFlags;
    /**
     * Each timestamp field holds milliseconds since the Java epoch, as returned by Date.getTime,
     * and is turned back into a Date only in toFSCatalogInfo.
     */
    private long createDate;
    private long contentModDate;
    private long attributeModDate;
    private long accessDate;
    private long backupDate;
    private long userID;
    private long groupID;
    private short userAccess;
    private int mode;
    private long fileType;
    private long fileCreator;
    private int finderFlags;

    public MacMetadataV1() {
    }

    /**
     * Every instance returns the same id, whatever its field values.
     */
    @Override
    public short getMetadataId() {
        return 29871;
    }

    @Override
    public Os getOsCode() {
        return Os.Macintosh;
    }

    public int getNodeFlags() {
        return nodeFlags;
    }

    public void setNodeFlags(int nodeFlags) {
        this.nodeFlags = nodeFlags;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public long getContentModDate() {
        return contentModDate;
    }

    public void setContentModDate(long contentModDate) {
        this.contentModDate = contentModDate;
    }

    public long getAttributeModDate() {
        return attributeModDate;
    }

    public void setAttributeModDate(long attributeModDate) {
        this.attributeModDate = attributeModDate;
    }

    public long getAccessDate() {
        return accessDate;
    }

    public void setAccessDate(long accessDate) {
        this.accessDate = accessDate;
    }

    public long getBackupDate() {
        return backupDate;
    }

    public void setBackupDate(long backupDate) {
        this.backupDate = backupDate;
    }

    public long getUserID() {
        return userID;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public long getGroupID() {
        return groupID;
    }

    public void setGroupID(long groudID) {
        this.groupID = groudID;
    }

    public short getUserAccess() {
        return userAccess;
    }

    public void setUserAccess(short userAccess) {
        this.userAccess = userAccess;
    }

    /**
     * MacMetadataHandler.applyMetadata reads this value and writes nothing to the file when it is
     * 0 or negative.
     */
    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public long getFileType() {
        return fileType;
    }

    public void setFileType(long fileType) {
        this.fileType = fileType;
    }

    public long getFileCreator() {
        return fileCreator;
    }

    public void setFileCreator(long fileCreator) {
        this.fileCreator = fileCreator;
    }

    public int getFinderFlags() {
        return finderFlags;
    }

    public void setFinderFlags(int finderFlags) {
        this.finderFlags = finderFlags;
    }

    /**
     * Writes 10 bytes at the buffer's current position and advances it. The bytes follow the
     * buffer's byte order, which is big-endian for a new ByteBuffer unless changed. The casts keep
     * only low bits: fileType and fileCreator keep their low 32 bits and finderFlags its low 16,
     * so finderFlags 0x12345 is written as 0x2345. The buffer needs at least 10 bytes remaining,
     * or ByteBuffer throws BufferOverflowException.
     */
    public void toFinderInfo(ByteBuffer b) {
        // finder info starts with 4 byte file type
        b.putInt((int) fileType);

        // 4 byte file creator
        b.putInt((int) fileCreator);

        // 2 byte finder flags
        b.putShort((short) finderFlags);
    }

    /**
     * Any exception while reading info is rethrown wrapped, with the info's text in the message so
     * the failing record can be seen. This includes a null date, permissions object or Finder info
     * object.
     */
    public static MacMetadataV1 fromFSCatalogInfo(FileManager.FSCatalogInfo info) throws Exception {
        try {
            MacMetadataV1 meta = new MacMetadataV1();
            meta.nodeFlags = info.getNodeFlags();

            // use epoch to avoid juliandate conversion
            meta.createDate = info.getCreateDate().getTime();
            meta.contentModDate = info.getContentModDate().getTime();
            meta.attributeModDate = info.getAttributeModDate().getTime();
            // As a result, a capture followed by toFSCatalogInfo writes the content modification
            // time as the access time too.
            meta.accessDate = meta.contentModDate; // always set access date to mod date regardless of info.getAccessDate
            meta.backupDate = info.getBackupDate().getTime();

            meta.userID = info.getPermissions().getUserID();
            meta.groupID = info.getPermissions().getGroupID();
            meta.userAccess = info.getPermissions().getUserAccess();
            meta.mode = info.getPermissions().getMode();
            meta.fileType = info.getFinderInfo().getFileType();
            meta.fileCreator = info.getFinderInfo().getFileCreator();
            meta.finderFlags = info.getFinderInfo().getFinderFlags();
            return meta;
        } catch (Exception e) {
            String msg = "Exception converting FSCatalogInfo to MacMetadata - " + e + ", info=" + info;
            throw new Exception(msg, e);
        }
    }

    /**
     * Starts from a fresh record from FileManager, so any record fields not set below keep
     * whatever newCatalogInfo gave them. Exceptions are wrapped with this object's toString in the
     * message.
     */
    public static FileManager.FSCatalogInfo toFSCatalogInfo(MacMetadataV1 meta) throws Exception {
        try {
            FileManager.FSCatalogInfo info = FileManager.getInstance().newCatalogInfo();
            info.setNodeFlags(meta.nodeFlags);

            // use epoch to avoid juliandate conversion
            info.setCreateDate(new Date(meta.createDate));
            info.setContentModDate(new Date(meta.contentModDate));
            info.setAttributeModDate(new Date(meta.attributeModDate));
            info.setAccessDate(new Date(meta.accessDate));
            info.setBackupDate(new Date(meta.backupDate));

            info.getPermissions().setUserId(meta.userID);
            info.getPermissions().setGroupId(meta.groupID);
            info.getPermissions().setUserAccess(meta.userAccess);
            info.getPermissions().setMode(meta.mode);
            info.getFinderInfo().setFileType(meta.fileType);
            info.getFinderInfo().setFileCreator(meta.fileCreator);
            info.getFinderInfo().setFinderFlags(meta.finderFlags);
            return info;
        } catch (Exception e) {
            String msg = "Exception converting MacMetadata to FSCatalogInfo - " + e + ", meta=" + meta;
            throw new Exception(msg, e);
        }
    }

    /**
     * toFSCatalogInfo's error messages use this output. Dates appear as raw millisecond numbers
     * and file type and creator as plain decimal longs.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("MacMetadataV1[");
        b.append("nodeFlags = ").append(nodeFlags);
        b.append(", createDate = ").append(createDate);
        b.append(", contentModDate = ").append(contentModDate);
        b.append(", attributeModDate = ").append(attributeModDate);
        b.append(", accessDate = ").append(accessDate);
        b.append(", backupDate = ").append(backupDate);
        b.append(", userID = ").append(userID);
        b.append(", groupID = ").append(groupID);
        b.append(", userAccess = ").append(userAccess);
        b.append(", mode = ").append(mode);
        b.append(", fileType = ").append(fileType);
        b.append(", fileCreator = ").append(fileCreator);
        b.append(", finderFlags = ").append(finderFlags);
        b.append("]");
        return b.toString();
    }

}
