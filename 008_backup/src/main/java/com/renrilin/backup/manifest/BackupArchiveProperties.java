/*
 * Holds the settings of one archive folder as string pairs in a java.util.Properties, with a typed
 * getter and a chaining setter for each key. Each getter supplies the value used when its key is
 * absent. The file constructor loads the file, and writing happens only in store, which writes a
 * temp file beside the target and renames it into place. storePeriodically limits those writes to
 * one a minute. An instance copied from another Properties object has no file, so storing it does
 * nothing.
 */
package com.renrilin.backup.manifest;

import com.renrilin.utils.PropertiesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The properties of a backup archive folder, stored as text in a properties file: the manifest version, the state of
 * version reduction and maintenance, and backup times. Setters return the properties so calls chain up to
 * {@link #store()}.
 */
public class BackupArchiveProperties extends Properties {
    private static final long serialVersionUID = -4116393470130585418L;
    private static final Logger log = Logger.getLogger(BackupArchiveProperties.class.getName());

    /** The manifest version written by this code; an archive with an older one needs migrating. */
    public static final int CURRENT_MANIFEST_VERSION = 5;

    /** The steps of a version reduction, in order. */
    public enum ReduceState {
        /**
         * States are saved with name() and read back with valueOf, so renaming a constant makes an
         * old file read as OFF.
         */
        OFF, QUEUED, STEP_1_PRUNE_FILES, STEP_2_PRUNE_BLOCKS, STEP_3_COMPACT_FILES, STEP_4_COMPACT_BLOCKS,
        STEP_5_VERIFY_FILES
    }

    /**
     * These strings are the names written in the file; changing one loses the values already
     * stored under the old name.
     */
    private interface Keys {
        String location = "location";
        String size = "size";
        String manifestVersion = "manifestVersion";
        String reduceState = "reduce.state";
        String keepBlockState = "reduce.keepBlockState";
        String startEntryNum = "reduce.startEntryNum";
        String numNotSelected = "reduce.numNotSelected";
        String numDeleted = "reduce.numDeleted";
        String numWithVersionsRemoved = "reduce.numWithVersionsRemoved";
        String numBadFiles = "maintenance.numBadFiles";
        String corruptionEmailSent = "maintenance.corruptionEmailSent";
        String runDuration = "maintenance.runDuration";
        String fmfRepairNeeded = "maintenance.fmfRepairNeeded";
        String verifySourceLength = "maintenance.verifySourceLength";
        String userRequested = "maintenance.userRequested";
        String lastMaintenanceTimestamp = "maintenance.lastTimestamp";
        String lastBackupTimestamp = "lastBackupTimestamp";
        String lastCompletedBackupTimestamp = "lastCompletedBackupTimestamp";
        String backupPathsLastModified = "backupPathsLastModified";
    }

    /**
     * This is one minute in milliseconds.
     */
    private static final long STORE_INTERVAL = 60 * 1000L;

    private final File path;
    /**
     * It starts at 0, so the first storePeriodically always writes.
     */
    private transient long lastStored;
    /**
     * This is transient and rebuilt in readObject, since it wraps this object and is not
     * serialized with it.
     */
    protected transient PropertiesUtil utils = new PropertiesUtil(this);

    /**
     * A copy of the given properties, not kept in a file ({@link #store()} does nothing).
     */
    public BackupArchiveProperties(Properties props) {
        this.path = null;
        // Only the given entries are copied: no defaults and no location are added.
        putAll(props);
    }

    /**
     * The properties of the file (with the archive folder as location); a missing or unreadable file gives the
     * defaults.
     */
    public BackupArchiveProperties(File propertiesFile) {
        this.path = propertiesFile;
        boolean loaded = false;
        if (propertiesFile.exists()) {
            try {
                InputStream in = new FileInputStream(propertiesFile);
                try {
                    load(in);
                    // This is set only once the whole file has been read.
                    loaded = true;
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                log.warning("Unable to load archive properties " + propertiesFile + ", " + e);
            }
        }
        // After a failed load, any entries already read stay, but the manifest version and reduce
        // state are set to their defaults.
        if (!loaded) {
            initDefaults();
        }
        // A location already stored in the file wins. getAbsoluteFile lets a relative path still
        // give a parent folder.
        if (getProperty(Keys.location) == null) {
            setProperty(Keys.location, propertiesFile.getAbsoluteFile().getParent());
        }
    }

    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        utils = new PropertiesUtil(this);
    }

    protected void initDefaults() {
        // A new archive starts at the current manifest version with no reduction.
        setManifestVersion(CURRENT_MANIFEST_VERSION);
        setReduceState(ReduceState.OFF);
    }

    /**
     * Puts the defaults back, keeping nothing else.
     */
    @Override
    public synchronized void clear() {
        // The location is read before super.clear wipes it, then put back after the defaults.
        String location = getProperty(Keys.location);
        super.clear();
        initDefaults();
        if (location != null) {
            setProperty(Keys.location, location);
        }
    }

    /** Same as {@link #clear()}. */
    public void reset() {
        clear();
    }

    public File getPath() {
        return path;
    }

    public synchronized void store() throws IOException {
        // Copied instances have no file, so nothing is written.
        if (path == null) {
            return;
        }
        File parent = path.getAbsoluteFile().getParentFile();
        if (parent != null) {
            // A folder that cannot be made shows up as the FileOutputStream failing below.
            parent.mkdirs();
        }
        // The temp file is fully written and closed before the target is touched, so a failed
        // write leaves the old file in place.
        File tmp = new File(path.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(tmp);
        try {
            store(out, "Backup archive properties");
        } finally {
            out.close();
        }
        // File.renameTo does not replace an existing file on every platform, so the old one is
        // deleted first.
        if (path.exists() && !path.delete()) {
            throw new IOException("Unable to replace " + path);
        }
        if (!tmp.renameTo(path)) {
            throw new IOException("Unable to rename " + tmp + " to " + path);
        }
        // This is updated only after success, so after a failure storePeriodically tries again on
        // its next call.
        lastStored = System.currentTimeMillis();
    }

    /**
     * Stores unless stored within the last {@link #STORE_INTERVAL} ms; a failure is logged.
     */
    public synchronized void storePeriodically() {
        long now = System.currentTimeMillis();
        // For example, with lastStored at 1000, a time of 60999 is only 59999 ms later and skips,
        // while 61000 stores.
        if (now - lastStored >= STORE_INTERVAL) {
            try {
                store();
            } catch (IOException e) {
                log.warning("Unable to store archive properties " + path + ", " + e);
            }
        }
    }

    /** Sets the value, or removes the key for null. */
    public synchronized void setNotNullProperty(String key, String value) {
        if (value != null) {
            setProperty(key, value);
        } else {
            remove(key);
        }
    }

    // ------------------------------------------------------------------ values

    public int getManifestVersion() {
        // A missing version reads as current, so a file without one is not considered in need of
        // migration.
        return utils.getOptionalInt(Keys.manifestVersion, CURRENT_MANIFEST_VERSION);
    }

    public BackupArchiveProperties setManifestVersion(int version) {
        setProperty(Keys.manifestVersion, String.valueOf(version));
        return this;
    }

    public boolean isMigrationNeeded() {
        return getManifestVersion() < CURRENT_MANIFEST_VERSION;
    }

    public ReduceState getReduceState() {
        String s = getProperty(Keys.reduceState);
        try {
            // Surrounding spaces are trimmed. A missing or unknown name gives OFF, and only an
            // unknown name is logged.
            return s != null ? ReduceState.valueOf(s.trim()) : ReduceState.OFF;
        } catch (IllegalArgumentException e) {
            log.warning("Unknown reduce state " + s + ", using OFF. " + path);
            return ReduceState.OFF;
        }
    }

    public BackupArchiveProperties setReduceState(ReduceState state) {
        log.fine("Setting reduce state to " + state + ", " + path);
        setProperty(Keys.reduceState, state.name());
        return this;
    }

    /** True while a version reduction is queued or running. */
    public boolean isReducing() {
        // QUEUED counts as reducing, as do the steps.
        return getReduceState() != ReduceState.OFF;
    }

    public byte getKeepBlockState() {
        // The stored text is the byte's signed decimal, for example "-1", and it is cast back to a
        // byte here.
        return (byte) utils.getOptionalInt(Keys.keepBlockState, 0);
    }

    public BackupArchiveProperties setKeepBlockState(byte keepBlockState) {
        setProperty(Keys.keepBlockState, String.valueOf(keepBlockState));
        return this;
    }

    public int getStartEntryNum() {
        return utils.getOptionalInt(Keys.startEntryNum, 0);
    }

    public BackupArchiveProperties setStartEntryNum(int startEntryNum) {
        setProperty(Keys.startEntryNum, String.valueOf(startEntryNum));
        return this;
    }

    public int getNumNotSelected() {
        return utils.getOptionalInt(Keys.numNotSelected, 0);
    }

    public BackupArchiveProperties setNumNotSelected(int n) {
        setProperty(Keys.numNotSelected, String.valueOf(n));
        return this;
    }

    public int getNumDeleted() {
        return utils.getOptionalInt(Keys.numDeleted, 0);
    }

    public BackupArchiveProperties setNumDeleted(int n) {
        setProperty(Keys.numDeleted, String.valueOf(n));
        return this;
    }

    public int getNumWithVersionsRemoved() {
        return utils.getOptionalInt(Keys.numWithVersionsRemoved, 0);
    }

    public BackupArchiveProperties setNumWithVersionsRemoved(int n) {
        setProperty(Keys.numWithVersionsRemoved, String.valueOf(n));
        return this;
    }

    public int getNumBadFiles() {
        return utils.getOptionalInt(Keys.numBadFiles, 0);
    }

    public BackupArchiveProperties setNumBadFiles(int n) {
        setProperty(Keys.numBadFiles, String.valueOf(n));
        return this;
    }

    public boolean isCorruptionEmailSent() {
        return utils.getOptionalBoolean(Keys.corruptionEmailSent, false);
    }

    public BackupArchiveProperties setCorruptionEmailSent(boolean sent) {
        setProperty(Keys.corruptionEmailSent, String.valueOf(sent));
        return this;
    }

    public long getRunDuration() {
        return utils.getOptionalLong(Keys.runDuration, 0L);
    }

    public BackupArchiveProperties setRunDuration(long duration) {
        setProperty(Keys.runDuration, String.valueOf(duration));
        return this;
    }

    public boolean isFmfRepairNeeded() {
        return utils.getOptionalBoolean(Keys.fmfRepairNeeded, false);
    }

    public BackupArchiveProperties setFmfRepairNeeded(boolean needed) {
        setProperty(Keys.fmfRepairNeeded, String.valueOf(needed));
        return this;
    }

    public boolean isVerifySourceLength() {
        return utils.getOptionalBoolean(Keys.verifySourceLength, false);
    }

    public BackupArchiveProperties setVerifySourceLength(boolean verify) {
        setProperty(Keys.verifySourceLength, String.valueOf(verify));
        return this;
    }

    public boolean isUserRequested() {
        return utils.getOptionalBoolean(Keys.userRequested, false);
    }

    public BackupArchiveProperties setUserRequested(boolean userRequested) {
        setProperty(Keys.userRequested, String.valueOf(userRequested));
        return this;
    }

    public long getLastMaintenanceTimestamp() {
        return utils.getOptionalLong(Keys.lastMaintenanceTimestamp, 0L);
    }

    public BackupArchiveProperties setLastMaintenanceTimestamp(long ts) {
        setProperty(Keys.lastMaintenanceTimestamp, String.valueOf(ts));
        return this;
    }

    public long getLastBackupTimestamp() {
        return utils.getOptionalLong(Keys.lastBackupTimestamp, 0L);
    }

    public BackupArchiveProperties setLastBackupTimestamp(long ts) {
        setProperty(Keys.lastBackupTimestamp, String.valueOf(ts));
        return this;
    }

    public long getLastCompletedBackupTimestamp() {
        return utils.getOptionalLong(Keys.lastCompletedBackupTimestamp, 0L);
    }

    public BackupArchiveProperties setLastCompletedBackupTimestamp(long ts) {
        setProperty(Keys.lastCompletedBackupTimestamp, String.valueOf(ts));
        return this;
    }

    public long getBackupPathsLastModified() {
        return utils.getOptionalLong(Keys.backupPathsLastModified, 0L);
    }

    public BackupArchiveProperties setBackupPathsLastModified(long ts) {
        setProperty(Keys.backupPathsLastModified, String.valueOf(ts));
        return this;
    }

    /** The archive folder. */
    public String getLocation() {
        // This is null for an instance copied from Properties whose source had no location.
        return getProperty(Keys.location);
    }

    /** The size of the archive on disk (bytes). */
    public long getSize() {
        return utils.getOptionalLong(Keys.size, 0L);
    }

    public BackupArchiveProperties setSize(long size) {
        setProperty(Keys.size, String.valueOf(size));
        return this;
    }

    @Override
    public synchronized String toString() {
        // Every entry is included, through Properties.toString.
        return getClass().getSimpleName() + "[" + path + ", " + super.toString() + "]";
    }
}
