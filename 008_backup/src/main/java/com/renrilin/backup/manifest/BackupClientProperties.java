/*
 * Holds four long values for the backing up side in the inherited Properties-backed archive
 * properties, each stored as a decimal string under a fixed key. Each getter reads its key through
 * the inherited utils helper with 0 as the default. Each setter writes String.valueOf of the value
 * and returns this, so calls can be chained, e.g.
 * props.setFmfEntryNumber(12).setBmfRecordNumber(40).
 */
package com.renrilin.backup.manifest;

import java.io.File;
import java.util.Properties;

/**
 * The archive properties of the backing up side: how far the manifest copies from the other side got, when the next
 * backup is, and how large the other side's manifest is.
 */
public final class BackupClientProperties extends BackupArchiveProperties {
    private static final long serialVersionUID = 4781693154302335297L;

    /**
     * The property key names; "sync." prefixes the two copy-progress counters, while the timestamp
     * and size keys have no prefix.
     */
    private interface Keys {
        String fmfEntryNumber = "sync.fmfEntryNumber";
        String bmfRecordNumber = "sync.bmfRecordNumber";
        String nextBackupTimestamp = "nextBackupTimestamp";
        String remoteManifestSize = "remoteManifestSize";
    }

    public BackupClientProperties(Properties props) {
        super(props);
    }

    public BackupClientProperties(File propertiesFile) {
        super(propertiesFile);
    }

    /**
     * Passes 0 as the default, so a properties set that never had this key written reads as 0.
     */
    public long getFmfEntryNumber() {
        return utils.getOptionalLong(Keys.fmfEntryNumber, 0L);
    }

    /**
     * Stores the number as its decimal text, e.g. 4096 becomes "4096", which the getter parses
     * back.
     */
    public BackupClientProperties setFmfEntryNumber(long entryNumber) {
        setProperty(Keys.fmfEntryNumber, String.valueOf(entryNumber));
        return this;
    }

    public long getBmfRecordNumber() {
        return utils.getOptionalLong(Keys.bmfRecordNumber, 0L);
    }

    public BackupClientProperties setBmfRecordNumber(long recordNumber) {
        setProperty(Keys.bmfRecordNumber, String.valueOf(recordNumber));
        return this;
    }

    public long getNextBackupTimestamp() {
        return utils.getOptionalLong(Keys.nextBackupTimestamp, 0L);
    }

    public BackupClientProperties setNextBackupTimestamp(long ts) {
        setProperty(Keys.nextBackupTimestamp, String.valueOf(ts));
        return this;
    }

    public long getRemoteManifestSize() {
        return utils.getOptionalLong(Keys.remoteManifestSize, 0L);
    }

    public BackupClientProperties setRemoteManifestSize(long size) {
        setProperty(Keys.remoteManifestSize, String.valueOf(size));
        return this;
    }
}
