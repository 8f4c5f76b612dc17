/*
 * Drives ManifestManager against a folder named after the source guid: newManager configures it,
 * openManifest gives the Manifest, and each use ends with closeManifest and then release before a
 * new manager opens the folder again. save() stores one block through the manifest and then a
 * version record pointing at that block number, with the path encrypted by the test cipher. The
 * tests check what survives a reopen, that a longer encrypted path keeps older versions, and that
 * MigrationUtility converts a version 4 archive exactly once.
 */
package com.renrilin.backup.manifest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.util.MigrationUtility;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.MD5;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.RollingChecksum;
import com.renrilin.io.path.FileId;
import com.renrilin.os.file.FileStat;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Saves files' versions with their blocks into a new archive folder through the manifest manager and reads them back
 * after reopening it.
 */
public class ManifestManagerTest {
    private static final long SOURCE = 123456789012345L;
    private static final long TARGET = 42L;
    private static final long T1 = 1600000000000L;
    private static final long T2 = T1 + 60000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The same Blowfish128 instance encrypts paths when saving and decrypts them when reading
     * back.
     */
    private final Blowfish128 cipher = new Blowfish128("0123456789abcdef".getBytes(StandardCharsets.UTF_8));

    /**
     * Each call makes a fresh configuration for the same folder and guids, so a manager made after
     * release reopens what the earlier one wrote.
     */
    private ManifestManager newManager(File dir) {
        return ManifestManager.getInstance(new ManifestConfiguration(ManifestManager.class, dir.getPath(), SOURCE,
                TARGET, false, false, null, 1 << 20));
    }

    /** Stores one block of data and the file's version made of it; returns the block number. */
    private long save(Manifest manifest, BackupFile bf, long ts, String content) throws Exception {
        // The block takes the number the block manifest offers next, read just before the save.
        // The version's timestamp is ts, its second time ts - 1000, and its length and MD5 are
        // those of the content.
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        MD5Value md5 = new MD5Value(MD5.generateChecksum(data));
        SourceBlock sb = new SourceBlock(data.length, RollingChecksum.calculate(data), md5);
        long blockNumber = manifest.getBlockManifest().getNextBlockNum();
        sb.setBlockNumber(blockNumber);
        manifest.saveBackupData(new BackupData(sb, md5, ByteBuffer.wrap(data)));

        Version version = new Version(ts, ts - 1000, data.length, md5, FileStat.TYPE_FILE);
        FileHistory fh = manifest.getFileManifest().getFileHistory(bf.getFileId());
        // Each version names exactly one block, so its block list is { blockNumber }, which the
        // reopen test reads back with getBlockList.
        VersionData vd = fh.newVersionData(version, (short) 4, -1L, new long[] { blockNumber });
        manifest.saveBackupFile(new SecureFileVersion(new FileVersion(bf, version), cipher), vd, (byte) 0);
        return blockNumber;
    }

    @Test
    public void savedVersionsAndBlocksReadBackAfterReopen() throws Exception {
        // The folder gets a version with no blocks and no checksum before the files, and both file
        // entries name it as their parent.
        File dir = new File(tmp.getRoot(), String.valueOf(SOURCE));
        BackupFile folder = new BackupFile(FileId.getFileId("/docs/"), FileId.ROOT_ID, FileStat.TYPE_DIRECTORY, "/docs/");
        BackupFile a = new BackupFile(FileId.getFileId("/docs/a.txt"), folder.getFileId(), FileStat.TYPE_FILE,
                "/docs/a.txt");
        BackupFile b = new BackupFile(FileId.getFileId("/docs/b.txt"), folder.getFileId(), FileStat.TYPE_FILE,
                "/docs/b.txt");

        ManifestManager mgr = newManager(dir);
        Manifest manifest = mgr.openManifest();
        assertNotNull(manifest);
        Version folderVersion = new Version(T1, T1, 0, null, FileStat.TYPE_DIRECTORY);
        FileHistory fh = manifest.getFileManifest().getFileHistory(folder.getFileId());
        manifest.saveBackupFile(new SecureFileVersion(new FileVersion(folder, folderVersion), cipher), fh
                .newVersionData(folderVersion, (short) 4, -1L, new long[0]), (byte) 0);
        // Four saveBackupFile calls in all, the folder's plus three files' versions, match the 4
        // records the transaction log is checked for after the reopen.
        long a1 = save(manifest, a, T1, "first a");
        save(manifest, b, T1, "only b");
        long a2 = save(manifest, a, T2, "second a, longer");
        // The manager is closed and released before a second one opens the same folder, so
        // everything checked below is what the first one stored.
        mgr.closeManifest(manifest);
        mgr.release();

        mgr = newManager(dir);
        manifest = mgr.openManifest();
        try {
            List<Version> versions = manifest.getVersionSet(a.getFileId()).getVersions();
            assertEquals(2, versions.size());
            assertEquals(T1, versions.get(0).getTimestamp());
            assertEquals(T2, versions.get(1).getTimestamp());

            // T2 - 1 falls between a's two versions, so the closest is the one at T1; its path
            // reads back only after toFileVersion decrypts it with the cipher.
            SecureFileVersion older = manifest.getClosestFileVersion(a.getFileId(), T2 - 1);
            assertEquals(T1, older.getTimestamp());
            assertEquals("/docs/a.txt", older.toFileVersion(cipher).getBackupFile().getSourcePath());

            FileHistory history = manifest.getFileManifest().getFileHistory(a.getFileId());
            // Each version keeps its own block list: T2's holds only a2, and the first entry of
            // T1's still reads back a1 with the bytes "first a".
            assertArrayEquals(new long[] { a2 }, history.getBlockList(T2));
            BackupData data = manifest.getBackupData(history.getBlockList(T1)[0]);
            assertEquals(a1, data.getBlockNumber());
            ByteBuffer buf = data.getDataBuffer();
            byte[] bytes = new byte[buf.remaining()];
            buf.get(bytes);
            assertEquals("first a", new String(bytes, StandardCharsets.UTF_8));

            // The folder's two children are a and b; its size is the sum of each file's latest
            // length, 16 + 6 = 22, leaving a's first version out.
            assertEquals(2, manifest.getChildrenFileVersions(folder.getFileId(), 0L, false).size());
            assertEquals(1, manifest.searchForFileVersions("b\\.txt", 0L, false, cipher).size());
            FileContents contents = manifest.getFileContents(folder.getFileId(), 0L, false);
            assertEquals(2, contents.getNumFiles());
            assertEquals("second a, longer".length() + "only b".length(), contents.getSize());
            assertEquals(4, manifest.getTxLog().getNumRecords());
            // getFileVersion at T2 finds nothing for b, whose only version is at T1, unlike
            // getClosestFileVersion above.
            assertNull(manifest.getFileVersion(b.getFileId(), T2));
            assertTrue(new File(dir, ManifestManager.PROPERTIES_FILE).exists());
        } finally {
            mgr.closeManifest(manifest);
            mgr.release();
        }
    }

    @Test
    public void earlierVersionsStayWhenTheEncryptedPathLengthChanges() throws Exception {
        // The same FileId is saved twice with paths of different lengths, so the second encrypted
        // path is longer than the first; both versions must still be listed.
        File dir = new File(tmp.getRoot(), String.valueOf(SOURCE));
        FileId id = FileId.getFileId("/a.txt");
        ManifestManager mgr = newManager(dir);
        Manifest manifest = mgr.openManifest();
        try {
            save(manifest, new BackupFile(id, FileId.ROOT_ID, FileStat.TYPE_FILE, "/a.txt"), T1, "first");
            save(manifest, new BackupFile(id, FileId.ROOT_ID, FileStat.TYPE_FILE, "/a.txt-with-a-much-longer-name"), T2,
                    "second");
            assertEquals(2, manifest.getVersionSet(id).getVersions().size());
        } finally {
            mgr.closeManifest(manifest);
            mgr.release();
        }
    }

    /** The migration tool takes a version 4 archive to version 5 once: block types converted, nothing lost. */
    @Test
    public void migrationUtilityMigratesVersion4ArchiveOnce() throws Exception {
        File dir = new File(tmp.getRoot(), String.valueOf(SOURCE));
        BackupFile a = new BackupFile(FileId.getFileId("/a.txt"), FileId.ROOT_ID, FileStat.TYPE_FILE, "/a.txt");
        ManifestManager mgr = newManager(dir);
        Manifest manifest = mgr.openManifest();
        long blockNumber = save(manifest, a, T1, "first a");
        // Record 0 is rewritten in place, and once the manifest is closed the stored manifest
        // version is set to 4, so the folder reads as a version 4 archive.
        BlockRecord record = manifest.getBlockManifest().getBlockRecordForRecordNum(0);
        record.setType((byte) 4); // version 4 keeps the handler id: 4 is compressed blowfish 448
        manifest.getBlockManifest().writeBlockRecordForRecordNumber(record, 0);
        mgr.closeManifest(manifest);
        mgr.getProperties().setManifestVersion(4).store();
        mgr.release();

        // Counts the records MigrationFrom4To5 logs when a migration starts; the one-element array
        // lets the anonymous handler update the count, and the handler is removed in finally.
        final int[] starts = new int[1];
        StreamHandler counter = new StreamHandler() {
            @Override
            public synchronized void publish(LogRecord r) {
                starts[0] += r.getMessage().startsWith("MIGRATE4>5: Starting migration") ? 1 : 0;
            }
        };
        Logger.getLogger(MigrationFrom4To5.class.getName()).addHandler(counter);
        try {
            // Run twice over the root folder; exactly one start message means the second run finds
            // the archive already at the current version.
            new MigrationUtility().migrateRepository(tmp.getRoot());
            new MigrationUtility().migrateRepository(tmp.getRoot());
        } finally {
            Logger.getLogger(MigrationFrom4To5.class.getName()).removeHandler(counter);
        }
        assertEquals(1, starts[0]);
        assertEquals(BackupArchiveProperties.CURRENT_MANIFEST_VERSION, new BackupServerProperties(new File(dir,
                ManifestManager.PROPERTIES_FILE)).getManifestVersion());

        mgr = newManager(dir);
        manifest = mgr.openManifest();
        try {
            BackupData data = manifest.getBackupData(blockNumber);
            // 18 is the type the block is expected to carry after migration, and its content and
            // a's version at T1 come back unchanged.
            assertEquals(18, data.getType());
            assertEquals("first a", StandardCharsets.UTF_8.decode(data.getDataBuffer()).toString());
            assertEquals(T1, manifest.getFileVersion(a.getFileId(), T1).getTimestamp());
        } finally {
            mgr.closeManifest(manifest);
            mgr.release();
        }
    }
}
