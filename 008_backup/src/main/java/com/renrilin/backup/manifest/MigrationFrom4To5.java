/*
 * migrate runs at most one real pass per manifest while holding the manager's lock, and an
 * indicator file short-circuits later calls. Otherwise it first verifies the block manifest in
 * place. It then copies the surviving records, with rewritten types, into the block manifest of a
 * throwaway manager in a sibling "-tmp45" directory, and swaps that file in for the original by
 * renames. migrate4To5_step2 performs the copy, convertHandlerId builds each new type byte, and
 * confirm checks that byte against BlockType's predicates, throwing on any mismatch. Maintenance
 * progress is zeroed when blocks are dropped, and a backup target's block cache is cleared at the
 * end.
 */
package com.renrilin.backup.manifest;

import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Format42;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Migrates a manifest from version 4 to version 5: verifies the block manifest, drops bad blocks and converts the
 * handlerIds of the remaining blocks to the new block type encoding.
 */
public class MigrationFrom4To5 {
    private static final Logger log = Logger.getLogger(MigrationFrom4To5.class.getName());

    /**
     * Version stored in the manifest properties on success; a stored version at or above this
     * makes migrate return without changes.
     */
    private static final int MIGRATION_TO_VERSION = 5;
    /**
     * Step 2 drops any BackupBlock whose backup length equals exactly this value instead of
     * copying it.
     */
    private static final long BAD_BLOCK_BACKUP_LENGTH = 524360L;

    /** migrate the given manifest if necessary. */
    void migrate(final ManifestManager mgr) {
        // The indicator is created before the version is stored. If the process stops between the
        // two, the next call lands here and only stores the version.
        File migrationIndicator = new File(mgr.getMigration4To5IndicatorPath());
        if (migrationIndicator.exists()) {
            try {
                log.warning("MIGRATE4>5: Migration INDICATOR EXISTS! Marking to version 5 and skipping!" + mgr);
                mgr.getProperties().setManifestVersion(MIGRATION_TO_VERSION).store();
            } catch (IOException e) {
                throw new DebugRuntimeException("MIGRATE4>5: Exception saving state when migration already occurred! "
                    + e + ", " + mgr, e);
            }
            return; // we already succeeded previously so we don't have to perform it again
        }

        log.info("MIGRATE4>5: Starting migration! " + mgr);

        final Stopwatch st = new Stopwatch();
        // The temp directory sits beside the manifest and is wiped before use and again in the
        // finally block, so leftovers from an interrupted run are cleared first.
        File tmpDir = new File(mgr.getManifestPath() + "-tmp45");
        FileUtility.deleteAll(tmpDir);

        // Holding mgr and then the manifest monitor for the whole run serializes the migration
        // with other code that synchronizes on either object.
        synchronized (mgr) {
            ManifestManager tmpMgr = null;
            Manifest manifest = mgr.openManifest();
            // A null manifest means it could not be opened; the migration is then skipped with
            // only an info log, and nothing is stored.
            if (manifest != null) {
                // success starts true, so a manifest with a missing or empty block manifest file
                // still gets the indicator and the new version.
                boolean success = true;
                boolean blocksRemovedInStep1 = false;
                boolean blocksRemovedInStep2 = false;

                try {
                    synchronized (manifest) {
                        // This is checked again under the lock because the indicator can be absent
                        // while the properties already hold version 5. The return still passes
                        // through finally, which closes the manifest and deletes the temp
                        // directory.
                        if (mgr.getProperties().getManifestVersion() >= MIGRATION_TO_VERSION) {
                            log.info("MIGRATE4>5: Already migrated to version " + MIGRATION_TO_VERSION + " - " + mgr);
                            return;
                        }

                        IBlockManifest bmf = manifest.getBlockManifest();
                        log.info("MIGRATE4>5-STEP1: Starting. " + bmf);
                        bmf.reset(); // reset to start from beginning
                        // verify returns the number of records it removed, and any positive count
                        // marks step 1 as having removed blocks.
                        long numBlocksRemoved = bmf.verify(false, null);
                        blocksRemovedInStep1 = numBlocksRemoved > 0;
                        log.info("MIGRATE4>5-STEP1: DONE - blocksRemovedInStep1=" + blocksRemovedInStep1 + ", " + st
                            + ". " + bmf);

                        if (blocksRemovedInStep1) // do this before step2
                            mgr.getProperties().setLastMaintenanceTimestamp(0).setStartEntryNum(0).store();

                        IBlockManifest oldBMF = manifest.getBlockManifest();

                        File oldBMFFile = oldBMF.getPath();
                        // A missing or zero-length file leaves nothing to copy, so the rename swap
                        // is skipped and success stays true.
                        if (!oldBMFFile.exists() || oldBMFFile.length() <= 0) {
                            log.fine("MIGRATE4>5: No BMF or empty so nothing to do...skipping - mgr=" + mgr);
                        } else {
                            File saveBMF = new File(mgr.getBlockManifestPath() + ".save45");
                            // The current time serves as both source and target id of the
                            // temporary configuration. Soft delete is off, and the null soft
                            // delete path becomes "." in ManifestConfiguration.
                            long dummyId = System.currentTimeMillis();
                            tmpMgr = ManifestManager.getInstance(new ManifestConfiguration(
                                mgr.getConfig().getManifestManagerClass(), tmpDir.getAbsolutePath(), dummyId, dummyId,
                                mgr.isBackupTarget(), false, null, mgr.getConfig().getBlockArchiveDataFileSize()));
                            Manifest tmpManifest = tmpMgr.openManifest();
                            if (tmpManifest != null) {
                                File tmpBMFFile = new File(tmpMgr.getBlockManifestPath());
                                IBlockManifest tmpBMF = tmpManifest.getBlockManifest();
                                // The copy must finish, and both managers must close their
                                // manifests and files, before the block manifest files are
                                // renamed.
                                blocksRemovedInStep2 = migrate4To5_step2(oldBMF, tmpBMF, mgr.isBackupTarget());
                                tmpMgr.closeManifest(tmpManifest);
                                tmpMgr.closeFiles();
                                tmpMgr.release();
                                mgr.closeManifest(manifest); // force the mainMgr to reopen the files
                                manifest = null; // to avoid closing it in fin
                                mgr.closeFiles();

                                // Swap by renames: the original moves to ".save45", the temp file
                                // takes its place, and the saved copy is deleted. If the second
                                // rename fails, the saved copy is renamed back and success becomes
                                // false, so neither the indicator nor the version is written.
                                if (oldBMFFile.renameTo(saveBMF)) {
                                    boolean rename = tmpBMFFile.renameTo(oldBMFFile);
                                    if (rename) {
                                        saveBMF.delete();
                                        success = true;
                                    } else {
                                        log.warning("MIGRATE4>5: FAILED to rename BMF while migrating, reverting - rename="
                                            + rename + ", mgr=" + mgr);
                                        success = false;
                                        oldBMFFile.delete();
                                        if (!saveBMF.renameTo(oldBMFFile)) {
                                            log.warning("MIGRATE4>5: **** FAILED **** to rename saved back to original!!! - mgr="
                                                + mgr);
                                        }
                                    }
                                } else {
                                    log.warning("MIGRATE4>5: **** FAILED **** to rename orig to saved!!! - mgr=" + mgr);
                                    success = false;
                                }
                                log.info("MIGRATE4>5: Done with BMF migration! success=" + success + ", time(ms)="
                                    + st.stop() + ", blocksRemovedInStep2=" + blocksRemovedInStep2 + ", " + mgr);
                            } else {
                                log.warning("MIGRATE4>5: Failed to open the temp Manifest FAILED...skipping - mgr="
                                    + mgr);
                                success = false;
                            }
                        }

                        // The indicator is created first, and failing to create it is only logged;
                        // the version is stored in either case.
                        if (success) {
                            try {
                                log.info("MIGRATE4>5: Creating migration success indicator file. " + mgr);
                                migrationIndicator.createNewFile();
                            } catch (Throwable e) {
                                DebugException d = new DebugException(
                                    "MIGRATE4>5: Exception creating indicator file! " + e, e);
                                log.log(Level.WARNING, d.getMessage(), d);
                            }
                            mgr.getProperties().setManifestVersion(MIGRATION_TO_VERSION).store();
                            if (blocksRemovedInStep2) // do this AFTER the properties have been set to success
                                mgr.getProperties().setLastMaintenanceTimestamp(0).setStartEntryNum(0).store();
                        }
                    }
                } catch (Throwable e) {
                    // Any failure, including a confirm mismatch thrown during step 2, is rethrown
                    // as a DebugRuntimeException. This happens after the finally block has
                    // released the temp manager, deleted the temp directory and closed the
                    // manifest.
                    throw new DebugRuntimeException("MIGRATE4>5: Exception while migrating, " + e + ", " + mgr, e);
                } finally {
                    if (tmpMgr != null)
                        tmpMgr.release();
                    FileUtility.deleteAll(tmpDir);
                    mgr.closeManifest(manifest); // NOTE: null is safe
                }

                // since we changed the block manifest, clear the cache
                if (success && mgr.isBackupTarget() && (blocksRemovedInStep1 || blocksRemovedInStep2)) {
                    // The manifest is reopened only for a backup target that had blocks removed in
                    // a successful migration. Errors while clearing its block manifest are logged
                    // and do not fail the migration.
                    manifest = mgr.openManifest();
                    if (manifest != null) {
                        try {
                            log.warning("MIGRATE4>5: Clearing BMF cache becauses blocks were removed! " + mgr);
                            manifest.getBlockManifest().clear();
                        } catch (Throwable e) {
                            DebugException d = new DebugException(
                                "MIGRATE4>5: Exception clearing BMF! " + e + ", " + mgr, e);
                            log.log(Level.WARNING, d.getMessage(), d);
                            // eat it
                        } finally {
                            mgr.closeManifest(manifest);
                        }
                    }
                }
            } else {
                log.info("MIGRATE4>5: Failed to open the Manifest...skipping - mgr=" + mgr);
            }
        } // end synch
    }

    /** Removes bad blocks and fixes the handlerId. */
    public static final boolean migrate4To5_step2(IBlockManifest bmf, IBlockManifest copy, boolean isBackupTarget)
        throws Exception {
        log.info("MIGRATE4>5-STEP2: Starting. " + bmf);
        final Stopwatch st = new Stopwatch();
        long numBlocksRemoved = 0;
        // Walks record numbers from 0 up to getNumRecords and copies kept SourceBlock records into
        // copy. Removed records and records that are not SourceBlock instances are neither copied
        // nor counted.
        long numRecords = bmf.getNumRecords();
        BlockRecord block;
        for (long recordNum = 0; recordNum < numRecords; recordNum++) {
            // Progress is logged at record 0 and at every 100000th record after it, e.g. 0,
            // 100000, 200000.
            if (recordNum % 100000 == 0)
                log.info("MIGRATE4>5-STEP2 ... " + recordNum + "/" + numRecords + "; " + bmf.getPath());

            block = bmf.getBlockRecordForRecordNum(recordNum);
            if (!block.isRemoved()) {
                // The bad-length check applies only to BackupBlock instances and drops them before
                // the handler id check is reached.
                if (block instanceof BackupBlock) {
                    BackupBlock bb = (BackupBlock)block;
                    if (bb.getBackupLength() == BAD_BLOCK_BACKUP_LENGTH) {
                        // known bad length of a broken compression attempt
                        log.warning("MIGRATE4>5-STEP2: Skipping BAD COMPRESSION block! " + block + "; " + bmf.getPath());
                        numBlocksRemoved++;
                        continue;
                    }
                }

                if (block instanceof SourceBlock) {
                    SourceBlock sourceBlock = (SourceBlock)block;
                    // The old type value is read as a short handler id. Only ids -1 through 6 are
                    // converted; any other id is dropped and counted as removed.
                    short handlerId = (short)sourceBlock.getType();
                    if (handlerId < -1 || handlerId > 6) {
                        log.warning("MIGRATE4>5-STEP2: Skipping INVALID handlerId block! " + block + "; " + bmf.getPath());
                        numBlocksRemoved++;
                    } else {
                        // convertHandlerId throws if the built type fails confirm, which aborts
                        // this whole step and therefore the migration.
                        byte type = convertHandlerId(handlerId);
                        sourceBlock.setType(type);
                        // The record goes into the copy with its type already rewritten in place.
                        copy.addExistingBlockRecord(sourceBlock);
                    }
                }
            }
        }
        st.stop();
        log.info("MIGRATE4>5-STEP2: DONE - numBlocksRemoved=" + numBlocksRemoved + ", " + st + ". " + bmf);
        // Returns true when at least one block was dropped, which makes migrate zero the
        // maintenance progress after it stores the new version.
        return numBlocksRemoved > 0;
    }

    /** Converts a handlerId to a block type and confirms correctness of the correspondence. */
    private static final byte convertHandlerId(short handlerId) throws Exception {
        if (handlerId == -1)
            return -1; // the invalid handlerId maps straight to the invalid block type, without confirming

        // Starts from 0 and sets two things: encryption code 2 for ids 4 to 6 and code 1 for ids 0
        // to 3, then flag 16 for every id except 1, 2 and 5. For example, id 5 gets code 2 and no
        // flag, while id 3 gets code 1 plus flag 16.
        byte type = 0;
        if (handlerId >= 4) // 4 is blowfish 448
        {
            type = BlockType.setEncryptionCode(type, (byte)2);
        } else {
            type = BlockType.setEncryptionCode(type, (byte)1);
        }
        if (handlerId != 1 && handlerId != 2 && handlerId != 5) // 1,2,5 are the uncompressed handlers - all others
                                                                // get the compress flag
        {
            type = BlockType.setFlag(type, (short)16);
        }

        // confirm checks the expected compression and encryption properties for each id
        // independently, so a change in BlockType's bit handling throws here instead of being
        // written to the copy.
        confirm(handlerId, type);

        return type;
    }

    /**
     * Expected per id: ids 0, 3, 4 and 6 must read as compressed, and ids 1, 2 and 5 as
     * uncompressed. Every id must have encryption enabled, with ids 0 to 3 passing isBlowfish128
     * and ids 4 to 6 passing isBlowfish448. Any other id throws.
     */
    private static void confirm(short handlerId, byte type) throws Exception {
        switch (handlerId) {
        case 0:
            compressionOn(type);
            encryptionOn(type);
            encrypt128(type);
            break;

        case 1:
        case 2:
            compressionOff(type);
            encryptionOn(type);
            encrypt128(type);
            break;

        case 3:
            compressionOn(type);
            encryptionOn(type);
            encrypt128(type);
            break;

        case 4:
            compressionOn(type);
            encryptionOn(type);
            encrypt448(type);
            break;
        case 5:
            compressionOff(type);
            encryptionOn(type);
            encrypt448(type);
            break;
        case 6:
            compressionOn(type);
            encryptionOn(type);
            encrypt448(type);
            break;
        default:
            throw new Exception("INVALID HANDLER ID! - handlerId=" + handlerId);
        }
    }

    /**
     * Each checker reads one BlockType predicate and throws a plain Exception naming the type
     * value when the predicate disagrees.
     */
    private static final void compressionOn(byte type) throws Exception {
        boolean compression = BlockType.isCompressSet(type);
        if (!compression)
            throw new Exception("Compression should be set! type=" + type);
    }

    private static final void compressionOff(byte type) throws Exception {
        boolean compression = BlockType.isCompressSet(type);
        if (compression)
            throw new Exception("Compression should NOT be set! type=" + type);
    }

    private static final void encryptionOn(byte type) throws Exception {
        boolean enc = BlockType.isEncryptionEnabled(type);
        if (!enc)
            throw new Exception("Encryption should be specified! type=" + type);
    }

    private static final void encrypt448(byte type) throws Exception {
        boolean enc448 = BlockType.isBlowfish448(type);
        if (!enc448)
            throw new Exception("Encryption 448 should be specified! type=" + type);
    }

    private static final void encrypt128(byte type) throws Exception {
        boolean enc128 = BlockType.isBlowfish128(type);
        if (!enc128)
            throw new Exception("Encryption 128 should be specified! type=" + type);
    }

    /**
     * Runs confirm on fixed id and type pairs and expects id 7 to throw. It then builds a manager
     * at a fixed path, deletes its properties file, forces the version to 4 and calls initialize.
     */
    public static void main(String[] args) {
        try {
            Format42.start(Level.FINE);
            confirm((short)0, (byte)17);
            confirm((short)1, (byte)1);
            confirm((short)2, (byte)1);
            confirm((short)3, (byte)17);
            confirm((short)4, (byte)18);
            confirm((short)5, (byte)2);
            confirm((short)6, (byte)18);
            try {
                confirm((short)7, (byte)0);
            } catch (Exception e) {
                System.out.println("OK: " + e);
            }
            String manifestPath = "/Users/sample_user/bad-bmf/migration4To5Test/";
            new File(manifestPath + ".properties").delete();
            long dummyId = System.currentTimeMillis();
            // args[0] must be present; any value other than "true", ignoring case, yields false.
            boolean isBackupTarget = Boolean.valueOf(args[0]);
            ManifestManager mm = ManifestManager.getInstance(new ManifestConfiguration(ManifestManager.class,
                manifestPath, dummyId, dummyId, isBackupTarget, false, null, 4242538496L));
            mm.getProperties().setManifestVersion(4).store();
            mm.initialize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
