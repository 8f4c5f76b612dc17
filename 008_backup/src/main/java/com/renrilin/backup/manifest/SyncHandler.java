package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupConfig;
import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.BackupTarget;
import com.renrilin.backup.manifest.transaction.MissingParent;
import com.renrilin.backup.message.manifest.sync.BackupFileHistoriesMessage;
import com.renrilin.backup.message.manifest.sync.BackupPathsMessage;
import com.renrilin.backup.message.manifest.sync.BackupSourcePropertiesMessage;
import com.renrilin.backup.message.manifest.sync.MissingParentMessage;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.IOIterator;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.messaging.MessageException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Brings the backing up side's copy of the manifest in line with the archive's after a failed validation. Both sides
 * open their handler with the same sync timestamp; messages of another sync are dropped.
 * <p>
 * When the transaction logs differ, the archive side sends every file manifest entry with its history
 * ({@link BackupFileHistoriesMessage}, in batches) and then starts its transaction log again at the sync timestamp.
 * The backing up side saves what it receives (after emptying its copy on {@link #replaceManifest()}), drops files
 * the archive no longer has, asks the archive for missing parent folders ({@link MissingParentMessage}), and starts its
 * transaction log again the same way. When the block manifests differ, the backing up side cuts its block cache at the
 * archive's last block and marks that block number as used, so new blocks are numbered after the archive's.
 * <p>
 * The archive side also keeps what the backing up side sends of its identity properties
 * ({@link BackupSourcePropertiesMessage}) and of its backup paths and retention policy ({@link BackupPathsMessage}).
 * <p>
 * A batch of file histories must continue where the last saved one ended; if one went missing or could not be saved
 * the sync is not finished (nothing is removed, the logs are not reset) and the next validation syncs again.
 */
public class SyncHandler {
    private static final Logger log = Logger.getLogger(SyncHandler.class.getName());

    /** Batches of file histories are sent once they reach 512 KB. */
    private static final int BATCH_BYTES = 512 * 1024;
    private static final long START_DELAY = 1000L;

    private final BackupEntity entity;

    private boolean open;
    private long syncTimestamp;
    private boolean txValid;
    private boolean bmfValid;
    private boolean propsValid;
    private boolean pathsValid;
    private long serverLastBlockNum = -1L;
    private boolean replacing;
    private Set<FileId> received;
    /** The number of file histories received and saved in this sync; a batch must continue from it. */
    private int numReceived;
    private boolean missedBatch;
    private Thread sender;

    public SyncHandler(BackupEntity entity) {
        this.entity = entity;
    }

    /**
     * Starts a sync; on the archive side the file histories are sent when the transaction logs differ.
     */
    public synchronized void open(long syncTimestamp, boolean txValid, boolean bmfValid, boolean propsValid,
            boolean pathsValid) {
        this.open = true;
        this.syncTimestamp = syncTimestamp;
        this.txValid = txValid;
        this.bmfValid = bmfValid;
        this.propsValid = propsValid;
        this.pathsValid = pathsValid;
        this.replacing = false;
        this.received = new HashSet<FileId>();
        this.numReceived = 0;
        this.missedBatch = false;
        log.info(entity.msg("SYNC:: handler open. syncTimestamp=" + syncTimestamp + ", txValid=" + txValid
                + ", bmfValid=" + bmfValid + ", propsValid=" + propsValid + ", pathsValid=" + pathsValid));
        if (!entity.isBackupTarget() && !txValid) {
            sender = new Thread(new FileHistorySender(syncTimestamp), "SyncHandler-" + entity.getManifestMgr()
                    .getBackupId());
            sender.setDaemon(true);
            sender.start();
        }
    }

    public synchronized void close() {
        if (open) {
            log.info(entity.msg("SYNC:: handler closed. syncTimestamp=" + syncTimestamp));
        }
        open = false;
        received = null;
    }

    public synchronized boolean isOpen() {
        return open;
    }

    public synchronized long getSyncTimestamp() {
        return syncTimestamp;
    }

    public synchronized boolean isPropsValid() {
        return propsValid;
    }

    public synchronized boolean isPathsValid() {
        return pathsValid;
    }

    public synchronized void setServerLastBlockNum(long serverLastBlockNum) {
        this.serverLastBlockNum = serverLastBlockNum;
    }

    /**
     * Backing up side: empties the local copy (files, transaction log, block cache) so the archive's is copied whole.
     */
    public synchronized void replaceManifest() throws IOException {
        sendSettings();
        ManifestManager mgr = entity.getManifestMgr();
        Manifest manifest = mgr.openManifest();
        if (manifest == null) {
            throw new IOException("SYNC:: unable to open manifest to replace it. " + mgr);
        }
        try {
            log.warning(entity.msg("SYNC:: replacing local manifest with the archive's."));
            manifest.getTxLog().clear();
            manifest.getFileManifest().clear();
            manifest.getBlockManifest().clear();
            replacing = true;
            syncBlocks(manifest);
        } finally {
            mgr.closeManifest(manifest);
        }
    }

    /**
     * Backing up side: keeps the local copy and updates it from what the archive sends.
     */
    public synchronized void syncManifest() throws IOException {
        sendSettings();
        if (!bmfValid) {
            ManifestManager mgr = entity.getManifestMgr();
            Manifest manifest = mgr.openManifest();
            if (manifest == null) {
                throw new IOException("SYNC:: unable to open manifest to sync it. " + mgr);
            }
            try {
                syncBlocks(manifest);
            } finally {
                mgr.closeManifest(manifest);
            }
        }
        if (txValid) {
            finished();
        }
    }

    /**
     * Cuts the block cache after the archive's last block, and marks the archive's last block number as used.
     */
    private void syncBlocks(Manifest manifest) throws IOException {
        if (serverLastBlockNum < 0) {
            return;
        }
        IBlockManifest bmf = manifest.getBlockManifest();
        bmf.truncateAfterBlockNumber(serverLastBlockNum);
        if (bmf.getLastBlockNum() < serverLastBlockNum) {
            SourceBlock marker = new SourceBlock(0, 0, MD5Value.NULL);
            marker.setBlockNumber(serverLastBlockNum);
            marker.setRemoved(true);
            bmf.addExistingBlockRecord(marker);
        }
        bmf.resetBlockNumber();
        log.info(entity.msg("SYNC:: block cache synced to serverLastBlockNum=" + serverLastBlockNum));
    }

    /**
     * Backing up side: saves a batch of the archive's file histories.
     */
    public synchronized void receiveMessage(BackupFileHistoriesMessage msg) {
        if (!open || msg.getSyncTimestamp() != syncTimestamp) {
            log.info(entity.msg("SYNC:: dropping file histories of another sync. " + msg.getSyncTimestamp()));
            return;
        }
        Collection<byte[]> histories = msg.getBackupFileHistories();
        if (missedBatch || msg.getEntryNumber() - histories.size() != numReceived) {
            // a batch went missing (e.g. it came before this side opened): this sync can not finish; the next
            // validation syncs again
            if (!missedBatch) {
                log.warning(entity.msg("SYNC:: missed file histories before entry " + msg.getEntryNumber()
                        + ", received=" + numReceived + "; the sync will be redone."));
            }
            missedBatch = true;
            return;
        }
        ManifestManager mgr = entity.getManifestMgr();
        Manifest manifest = mgr.openManifest();
        if (manifest == null) {
            log.warning(entity.msg("SYNC:: unable to open manifest for file histories."));
            return;
        }
        try {
            FileManifest fmf = manifest.getFileManifest();
            List<SecureBackupFile> saved = new ArrayList<SecureBackupFile>();
            for (byte[] bytes : histories) {
                BackupFileHistory bfh = new BackupFileHistory(ByteBuffer.wrap(bytes));
                SecureBackupFile bf = bfh.getBackupFile();
                FileHistory fh = bfh.getFileHistory();
                VersionData last = fh != null ? fh.getLastVersionData() : null;
                if (last != null) {
                    fmf.saveSecureBackupFileVersionAndFileHistory(new SecureFileVersion(bf, last), fh);
                    received.add(bf.getFileId());
                    saved.add(bf);
                }
            }
            fmf.commit();
            numReceived = msg.getEntryNumber();
            for (SecureBackupFile bf : saved) {
                FileId parent = bf.getParentFileId();
                if (!FileId.ROOT_ID.equals(parent) && !bf.isResourceFile() && !fmf.contains(parent)
                        && !received.contains(parent)) {
                    entity.sendMessage(new MissingParentMessage(syncTimestamp, bf.getFileId(), entity
                            .getBackupManager().getPrivateKey(entity)));
                }
            }
            mgr.getClientProperties().setFmfEntryNumber(msg.getEntryNumber()).store();
            if (msg.isDone()) {
                if (!replacing) {
                    removeNotReceived(manifest);
                }
                finished();
            }
        } catch (Exception e) {
            log.log(Level.WARNING, entity.msg("SYNC:: exception saving file histories, " + e), e);
        } finally {
            mgr.closeManifest(manifest);
        }
    }

    /** Drops local files the archive did not send. */
    private void removeNotReceived(Manifest manifest) throws IOException {
        FileManifest fmf = manifest.getFileManifest();
        List<FileId> gone = new ArrayList<FileId>();
        IOIterator<FileId> iter = fmf.fileIdIterator();
        while (iter.hasNext()) {
            FileId fileId = iter.next();
            if (!received.contains(fileId)) {
                gone.add(fileId);
            }
        }
        for (FileId fileId : gone) {
            manifest.truncateBackupFile(fileId, false);
        }
        fmf.commit();
    }

    /** Both transaction logs start again at the sync timestamp. */
    private void finished() throws IOException {
        ManifestManager mgr = entity.getManifestMgr();
        Manifest manifest = mgr.openManifest();
        if (manifest != null) {
            try {
                manifest.manifestValidated(syncTimestamp);
                mgr.initStats();
            } finally {
                mgr.closeManifest(manifest);
            }
        }
        log.info(entity.msg("SYNC:: done. syncTimestamp=" + syncTimestamp));
        if (entity instanceof BackupTarget) {
            // validate again: the archive now has what this sync sent, and this side what it received
            ((BackupTarget) entity).revalidateManifest();
        }
    }

    /**
     * Backing up side: sends the identity properties and the backup paths with the retention policy where the
     * archive found its copy out of date, ahead of the rest of the sync.
     */
    private void sendSettings() throws IOException {
        try {
            if (!propsValid) {
                entity.sendMessage(new BackupSourcePropertiesMessage(syncTimestamp, entity.getBackupManager()
                        .getBackupSourceIdentityProperties(entity.getTargetId())));
            }
            if (!pathsValid && entity.getBackupManager() instanceof BackupManager) {
                BackupManager bm = (BackupManager) entity.getBackupManager();
                BackupConfig config = bm.getConfig();
                entity.sendMessage(new BackupPathsMessage(syncTimestamp, SecurePathSet.fromPathSet(config.backupPaths
                        .pathSet.getValue()), bm.getRetentionPolicy(), config.backupPaths.lastModified.getValue()));
            }
        } catch (MessageException e) {
            throw new IOException("SYNC:: unable to send the settings to the archive, " + e, e);
        }
    }

    /**
     * Archive side: adds the missing parent folders of a file of the backing up side.
     */
    public synchronized void receiveMessage(MissingParentMessage msg) {
        if (!open || msg.getSyncTimestamp() != syncTimestamp) {
            return;
        }
        ManifestManager mgr = entity.getManifestMgr();
        Manifest manifest = mgr.openManifest();
        if (manifest == null) {
            return;
        }
        try {
            SecureFileVersion child = manifest.getFileManifest().getSecureBackupFileVersion(msg.getChildFileId());
            byte[] key = msg.getPrivateKey();
            boolean keyNeeded = key == null;
            if (child != null && !keyNeeded) {
                Blowfish128 cipher = new Blowfish128(key);
                manifest.addMissingParent(child.getBackupFile().toBackupFile(cipher), cipher);
            }
            manifest.getTxLog().commitTransaction(new MissingParent(System.currentTimeMillis(),
                    msg.getChildFileId(), keyNeeded));
        } catch (Exception e) {
            log.log(Level.WARNING, entity.msg("SYNC:: exception adding missing parent, " + e), e);
        } finally {
            mgr.closeManifest(manifest);
        }
    }

    /**
     * Archive side: keeps the backing up side's identity properties in the server properties.
     */
    public synchronized void receiveMessage(BackupSourcePropertiesMessage msg) {
        if (!open || msg.getSyncTimestamp() != syncTimestamp) {
            return;
        }
        try {
            BackupServerProperties props = entity.getManifestMgr().getServerProperties();
            props.setFromBackupSourceIdentityProperties(msg.getProperties());
            props.store();
            propsValid = true;
            log.info(entity.msg("SYNC:: source identity properties stored."));
        } catch (IOException e) {
            log.log(Level.WARNING, entity.msg("SYNC:: exception storing source properties, " + e), e);
        }
    }

    /**
     * Archive side: keeps the backing up side's backup paths and retention policy, which maintenance reduces the
     * archive by.
     */
    public synchronized void receiveMessage(BackupPathsMessage msg) {
        if (!open || msg.getSyncTimestamp() != syncTimestamp) {
            return;
        }
        try {
            ManifestManager mgr = entity.getManifestMgr();
            mgr.setRemoteBackupPaths(msg.getPathSet());
            mgr.setRemoteRetentionPolicy(msg.getRetentionPolicy());
            mgr.getProperties().setBackupPathsLastModified(msg.getPathsLastModified()).store();
            pathsValid = true;
            log.info(entity.msg("SYNC:: backup paths and retention policy stored."));
        } catch (IOException e) {
            log.log(Level.WARNING, entity.msg("SYNC:: exception storing backup paths, " + e), e);
        }
    }

    @Override
    public synchronized String toString() {
        return "SyncHandler[open=" + open + ", syncTimestamp=" + syncTimestamp + ", txValid=" + txValid
                + ", bmfValid=" + bmfValid + ", propsValid=" + propsValid + ", pathsValid=" + pathsValid
                + ", serverLastBlockNum=" + serverLastBlockNum + "]";
    }

    /**
     * Archive side: sends every file manifest entry with its history, then starts the transaction log again.
     */
    private final class FileHistorySender implements Runnable {
        private final long ts;

        FileHistorySender(long ts) {
            this.ts = ts;
        }

        private boolean current() {
            synchronized (SyncHandler.this) {
                return open && syncTimestamp == ts;
            }
        }

        public void run() {
            try {
                // lets the validation result reach the other side first, so it has opened its handler
                Thread.sleep(START_DELAY);
            } catch (InterruptedException e) {
                return;
            }
            ManifestManager mgr = entity.getManifestMgr();
            Manifest manifest = mgr.openManifest();
            if (manifest == null) {
                return;
            }
            try {
                FileManifest fmf = manifest.getFileManifest();
                int numSaved = fmf.getNumSavedFiles();
                Collection<byte[]> batch = new ArrayList<byte[]>();
                int batchBytes = 0;
                int entryNum = 0;
                IOIterator<FileManifest.FileManifestEntry> iter = fmf.fileManifestEntryIterator();
                while (iter.hasNext()) {
                    if (!current()) {
                        log.info(entity.msg("SYNC:: sync ended, stop sending file histories."));
                        return;
                    }
                    FileManifest.FileManifestEntry entry = iter.next();
                    entryNum++;
                    FileHistory fh = fmf.getFileHistory(entry.getFileHistoryPointer());
                    byte[] bytes = new BackupFileHistory(entry.getSecureFileVersion().getBackupFile(), fh).toBytes();
                    batch.add(bytes);
                    batchBytes += bytes.length;
                    if (batchBytes >= BATCH_BYTES) {
                        entity.sendMessage(new BackupFileHistoriesMessage(ts, batch, entryNum, numSaved, false));
                        batch = new ArrayList<byte[]>();
                        batchBytes = 0;
                    }
                }
                entity.sendMessage(new BackupFileHistoriesMessage(ts, batch, entryNum, numSaved, true));
                manifest.manifestValidated(ts);
                log.info(entity.msg("SYNC:: sent " + entryNum + " file histories."));
            } catch (Exception e) {
                log.log(Level.WARNING, entity.msg("SYNC:: exception sending file histories, " + e), e);
            } finally {
                mgr.closeManifest(manifest);
            }
        }
    }
}
