package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupId;
import com.renrilin.backup.manifest.version1.LegacyMultiBlockArchive;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.io.FileUtility;
import com.renrilin.io.Serializer;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.SecurePathSet;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages the archive folder of one backup (one source computer backing up to one destination): its properties and
 * its data files, which {@link #openManifest()} opens and wraps in a {@link Manifest}.
 * <p>
 * The folder holds the file manifest ({@link #FILE_MANIFEST}, with its history data file {@link #HISTORY_DATA_FILE}
 * and indexes), the block manifest ({@link #BLOCK_MANIFEST}; on the archive side with the block data beside it), the
 * transaction log ({@link #TRANSACTION_LOG}), the properties ({@link #PROPERTIES_FILE}) and, on the archive side, the
 * backup paths and retention policy sent by the source.
 * <p>
 * There is one manager per folder; {@link #getInstance(ManifestConfiguration)} hands it out and {@link #release()}
 * gives it back.
 */
public class ManifestManager {
    private static final Logger log = Logger.getLogger(ManifestManager.class.getName());

    public static final String FILE_MANIFEST = "cpfmf";
    public static final String HISTORY_DATA_FILE = "cphdf";
    public static final String BLOCK_MANIFEST = "cpbmf";
    public static final String TRANSACTION_LOG = "cptl";
    public static final String PROPERTIES_FILE = "cp.properties";
    public static final String REMOTE_BACKUP_PATHS = "cpbp";
    public static final String REMOTE_RETENTION_POLICY = "cprp";
    private static final String MIGRATION_4_TO_5_INDICATOR = "migrated45";

    private static final Map<String, ManifestManager> instances = new HashMap<String, ManifestManager>();

    private final ManifestConfiguration config;
    private final BackupStats stats;
    private int refCount;
    private boolean initialized;
    private BackupArchiveProperties properties;
    private DataFiles dataFiles;
    private int numOpen;

    /**
     * Managers are made through {@link #getInstance(ManifestConfiguration)}; a subclass must have a constructor of
     * this form.
     */
    public ManifestManager(ManifestConfiguration config) {
        this.config = config;
        this.stats = new BackupStats(config.getSourceId(), config.getTargetId(), config.isBackupTarget());
    }

    /**
     * The manager of the configuration's folder, made (of the configuration's manager class) if there is none yet.
     * Each call must be matched by a {@link #release()}.
     */
    public static ManifestManager getInstance(ManifestConfiguration config) {
        synchronized (instances) {
            String key = key(config.getManifestPath());
            ManifestManager mgr = instances.get(key);
            if (mgr == null) {
                try {
                    mgr = config.getManifestManagerClass().getConstructor(ManifestConfiguration.class).newInstance(
                            config);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("Unable to make manifest manager " + config + ", " + e, e);
                }
                instances.put(key, mgr);
                if (mgr.propertiesExists()) {
                    mgr.initialize(); // an archive of an older manifest version is migrated here
                }
            }
            mgr.refCount++;
            return mgr;
        }
    }

    private static String key(String manifestPath) {
        return new File(manifestPath).getAbsolutePath();
    }

    /**
     * Gives the manager back; the last release closes its files and forgets it.
     */
    public void release() {
        synchronized (instances) {
            refCount--;
            if (refCount <= 0) {
                refCount = 0;
                closeFiles();
                instances.remove(key(getManifestPath()));
            }
        }
    }

    // ------------------------------------------------------------------ configuration and paths

    public ManifestConfiguration getConfig() {
        return config;
    }

    public BackupId getBackupId() {
        return config.getBackupId();
    }

    public long getSourceId() {
        return config.getSourceId();
    }

    public long getTargetId() {
        return config.getTargetId();
    }

    public boolean isBackupTarget() {
        return config.isBackupTarget();
    }

    public String getManifestPath() {
        return config.getManifestPath();
    }

    /** The path of the named file in the manifest folder. */
    public String getManifestPath(String fileName) {
        return getManifestPath() + "/" + fileName;
    }

    /**
     * Moves the manager to another folder (its files must be there already); the files are closed first.
     */
    public void setNewManifestPath(String manifestPath, String softDeletePath) {
        synchronized (instances) {
            closeFiles();
            instances.remove(key(getManifestPath()));
            synchronized (this) {
                config.updatePaths(manifestPath, softDeletePath);
                properties = null;
                initialized = false;
            }
            instances.put(key(manifestPath), this);
        }
    }

    private String path(String name) {
        return getManifestPath() + "/" + name;
    }

    public String getFileManifestPath() {
        return path(FILE_MANIFEST);
    }

    public String getFileHistoryDataFilePath() {
        return path(HISTORY_DATA_FILE);
    }

    public String getBlockManifestPath() {
        return path(BLOCK_MANIFEST);
    }

    public String getTransactionLogPath() {
        return path(TRANSACTION_LOG);
    }

    String getMigration4To5IndicatorPath() {
        return path(MIGRATION_4_TO_5_INDICATOR);
    }

    /** True if the archive folder exists or can be made (its parent exists). */
    public boolean isAvailable() {
        File dir = new File(getManifestPath()).getAbsoluteFile();
        return dir.isDirectory() || (dir.getParentFile() != null && dir.getParentFile().isDirectory());
    }

    public boolean isAvailableAndExists() {
        return new File(getManifestPath()).isDirectory();
    }

    // ------------------------------------------------------------------ initialization

    /**
     * Makes the folder, loads the properties and migrates an archive of an older manifest version.
     * 
     * @return false if the archive could not be made ready (logged)
     */
    public synchronized boolean initialize() {
        try {
            File dir = new File(getManifestPath());
            if (!dir.isDirectory() && !FileUtility.mkdirs(dir)) {
                log.warning("Unable to make archive folder " + dir + ", " + this);
                return false;
            }
            BackupArchiveProperties props = getProperties();
            if (!propertiesExists()) {
                props.store();
            }
            initialized = true; // first, so a migration's own openManifest() does not initialize again
            if (props.isMigrationNeeded()) {
                new MigrationFrom4To5().migrate(this);
            }
            initStats();
            return true;
        } catch (Throwable e) {
            initialized = false;
            log.log(Level.WARNING, "Unable to initialize manifest " + this + ", " + e, e);
            return false;
        }
    }

    /** True if initialized and the folder is still there. */
    public synchronized boolean isInitialized() {
        return initialized && isAvailableAndExists();
    }

    public synchronized boolean isInitializedWithoutConfirming() {
        return initialized;
    }

    // ------------------------------------------------------------------ properties

    public boolean propertiesExists() {
        return new File(getManifestPath(), PROPERTIES_FILE).exists();
    }

    /**
     * The archive's properties (loaded on first use): server properties on the archive side, client properties on
     * the backing up side.
     */
    public synchronized BackupArchiveProperties getProperties() throws IOException {
        if (properties == null) {
            File file = new File(getManifestPath(), PROPERTIES_FILE);
            if (file.exists() && !file.canRead()) {
                throw new IOException("Archive properties can not be read: " + file);
            }
            properties = isBackupTarget() ? new BackupClientProperties(file) : new BackupServerProperties(file);
        }
        return properties;
    }

    /** The properties if loaded already, else null. */
    public synchronized BackupArchiveProperties getPropertiesWithoutInitializing() {
        return properties;
    }

    public BackupClientProperties getClientProperties() throws IOException {
        return (BackupClientProperties) getProperties();
    }

    public BackupServerProperties getServerProperties() throws IOException {
        return (BackupServerProperties) getProperties();
    }

    public boolean hasRemoteBackupPaths() {
        return new File(getManifestPath(), REMOTE_BACKUP_PATHS).exists();
    }

    public boolean hasRemoteRetentionPolicy() {
        return new File(getManifestPath(), REMOTE_RETENTION_POLICY).exists();
    }

    /** The backup paths the source sent, or null if none were stored. */
    public SecurePathSet getRemoteBackupPaths() {
        return (SecurePathSet) readObject(REMOTE_BACKUP_PATHS);
    }

    public void setRemoteBackupPaths(SecurePathSet pathSet) throws IOException {
        writeObject(REMOTE_BACKUP_PATHS, pathSet);
    }

    /** The retention policy the source sent, or null if none was stored. */
    public RetentionPolicy getRemoteRetentionPolicy() {
        return (RetentionPolicy) readObject(REMOTE_RETENTION_POLICY);
    }

    public void setRemoteRetentionPolicy(RetentionPolicy policy) throws IOException {
        writeObject(REMOTE_RETENTION_POLICY, policy);
    }

    private synchronized Object readObject(String name) {
        File file = new File(getManifestPath(), name);
        if (!file.exists()) {
            return null;
        }
        try {
            return Serializer.unserialize(FileUtility.readBytes(file.getPath()));
        } catch (Exception e) {
            log.log(Level.WARNING, "Unable to read " + file + ", " + e, e);
            return null;
        }
    }

    private synchronized void writeObject(String name, Object o) throws IOException {
        File file = new File(getManifestPath(), name);
        if (o == null) {
            file.delete();
        } else {
            FileUtility.writeBytes(file, Serializer.serialize(o));
        }
    }

    // ------------------------------------------------------------------ manifest and data files

    /**
     * Opens the data files (initializing first if needed) and returns the manifest; every call must be matched by a
     * {@link #closeManifest(Manifest)}.
     * 
     * @return the manifest, or null if it could not be opened (logged)
     */
    public synchronized Manifest openManifest() {
        try {
            if (!initialized && !initialize()) {
                return null;
            }
            if (dataFiles == null) {
                DataFiles df = new DataFiles();
                df.open();
                dataFiles = df;
            }
            numOpen++;
            return new Manifest(this);
        } catch (Throwable e) {
            log.log(Level.WARNING, "Unable to open manifest " + this + ", " + e, e);
            return null;
        }
    }

    /**
     * Done with the manifest; its file manifest changes are committed. The files stay open (see
     * {@link #closeFilesIfUnused()}). Null is allowed.
     */
    public synchronized void closeManifest(Manifest manifest) {
        if (manifest != null) {
            numOpen = Math.max(0, numOpen - 1);
            if (dataFiles != null) {
                dataFiles.fileManifest.commit();
            }
        }
    }

    public synchronized DataFiles getDataFiles() {
        return dataFiles;
    }

    /** Closes the data files; an open manifest can not be used after this. */
    public synchronized void closeFiles() {
        if (dataFiles != null) {
            dataFiles.close();
            dataFiles = null;
        }
        numOpen = 0;
    }

    public synchronized void closeFilesIfUnused() {
        if (numOpen == 0) {
            closeFiles();
        }
    }

    /**
     * Empties the manifest (transaction log, file manifest, block manifest) and resets the properties.
     * 
     * @return false if it failed (logged)
     */
    public synchronized boolean clear() {
        Manifest manifest = openManifest();
        if (manifest == null) {
            return false;
        }
        try {
            manifest.clearManifest();
            BackupArchiveProperties props = getProperties();
            props.clear();
            props.store();
            initStats();
            return true;
        } catch (IOException e) {
            log.log(Level.WARNING, "Unable to clear manifest " + this + ", " + e, e);
            return false;
        } finally {
            closeManifest(manifest);
        }
    }

    /**
     * Closes and deletes the archive folder with everything in it.
     */
    public synchronized boolean delete() {
        closeFiles();
        properties = null;
        initialized = false;
        return FileUtility.deleteAll(new File(getManifestPath()));
    }

    // ------------------------------------------------------------------ stats

    public BackupStats getStats() {
        return stats;
    }

    /**
     * The size on disk of all files of the archive folder.
     */
    public long getManifestSize() {
        return FileUtility.calcDiskUsage(new File(getManifestPath()));
    }

    /**
     * Counts the backed up files and the manifest size into the stats.
     */
    public synchronized BackupStats initStats() {
        stats.setManifestSize(getManifestSize());
        if (dataFiles != null) {
            stats.setNumFilesBackedUp(dataFiles.fileManifest.getNumSavedFiles());
            if (dataFiles.blockManifest instanceof IBlockArchive) {
                stats.setDataSize(((IBlockArchive) dataFiles.blockManifest).getBlockDataFileSize());
            }
        }
        return stats;
    }

    public void log() {
        log.config("ManifestManager=" + this + ", initialized=" + initialized + ", #open=" + numOpen + ", stats="
                + stats);
    }

    @Override
    public String toString() {
        return "ManifestManager[" + config.getBackupId() + ", " + getManifestPath() + ", target="
                + config.isBackupTarget() + "]";
    }

    /**
     * The open data files of the archive.
     */
    public final class DataFiles implements FileManifest.IFileManifestHandler, IBlockManifest.IBlockManifestHandler {
        private final TransactionLog transactionLog;
        private final FileManifest fileManifest;
        private final IBlockManifest blockManifest;
        private final BlockLookupCache blockLookupCache;

        DataFiles() throws IOException {
            transactionLog = new TransactionLog(getTransactionLogPath());
            fileManifest = new FileManifest(getFileManifestPath(), getFileHistoryDataFilePath());
            fileManifest.setModifiedHandler(this);
            if (isBackupTarget()) {
                MultiSourceBlockManifest sbm = new MultiSourceBlockManifest(getManifestPath());
                blockLookupCache = new BlockLookupCache(sbm);
                sbm.setBlockLookupCache(blockLookupCache);
                blockManifest = sbm;
            } else {
                long maxSize = config.getBlockArchiveDataFileSize();
                blockManifest = LegacyMultiBlockArchive.exists(getManifestPath()) ? new LegacyMultiBlockArchive(
                        getManifestPath(), maxSize) : new BlockArchive(getManifestPath(), maxSize);
                blockLookupCache = null;
            }
            blockManifest.setModifiedHandler(this);
        }

        void open() throws IOException {
            try {
                transactionLog.open();
                fileManifest.open();
                blockManifest.open();
            } catch (IOException e) {
                close();
                throw e;
            }
        }

        void close() {
            transactionLog.close();
            fileManifest.close();
            blockManifest.close();
            if (blockLookupCache != null) {
                blockLookupCache.close();
            }
        }

        public TransactionLog getTransactionLog() {
            return transactionLog;
        }

        public FileManifest getFileManifest() {
            return fileManifest;
        }

        public IBlockManifest getBlockManifest() {
            return blockManifest;
        }

        public BlockLookupCache getBlockLookupCache() {
            return blockLookupCache;
        }

        public void fileManifestCleared() {
            log.info("File manifest cleared. " + ManifestManager.this);
        }

        public void fileManifestEntryRemoved(FileId fileId) {
            log.warning("Bad file manifest entry removed, fileId=" + fileId + ", " + ManifestManager.this);
            stats.adjustNumFilesBackedUp(-1);
        }

        /** A corrupt file manifest is repaired by the next maintenance. */
        public void fileManifestCorrupted() {
            log.warning("File manifest is corrupt, repair needed. " + ManifestManager.this);
            try {
                getProperties().setFmfRepairNeeded(true).store();
            } catch (IOException e) {
                log.warning("Unable to store FMF repair needed, " + e + ", " + ManifestManager.this);
            }
        }

        public void blockManifestCleared() {
            log.info("Block manifest cleared. " + ManifestManager.this);
        }

        /** A corrupt block manifest of the archive is checked deeply by the next maintenance. */
        public void blockManifestCorrupted() {
            log.warning("Block manifest is corrupt. " + ManifestManager.this);
            if (!isBackupTarget()) {
                try {
                    getServerProperties().setMaintenanceRequired(true);
                    getProperties().store();
                } catch (IOException e) {
                    log.warning("Unable to store maintenance required, " + e + ", " + ManifestManager.this);
                }
            }
        }
    }
}
