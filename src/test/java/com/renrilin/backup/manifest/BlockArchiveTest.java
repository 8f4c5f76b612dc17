/*
 * Exercises BlockArchive in a temporary folder: block() builds BackupData with an MD5 of its
 * content, addBlockRecord appends it, and getBackupData with content() reads it back. One test
 * removes a block, damages another's stored bytes in the data file and checks that compact keeps
 * only the intact, unremoved blocks; the other checks that an append past the archive's size limit
 * is refused and leaves the record count unchanged.
 */
package com.renrilin.backup.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.MD5;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.ControlException;
import com.renrilin.io.DataFileTooLargeException;
import com.renrilin.io.ProgressControl;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BlockArchiveTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Checks and increments nothing, so compact runs to its end without interruption.
     */
    private static final ProgressControl NO_CONTROL = new ProgressControl() {
        public void check() throws ControlException {
        }

        public void increment() throws ControlException {
        }
    };

    /**
     * The weak checksum is 0, and the MD5 of the plain bytes serves both as the source's strong
     * checksum and as the stored data's checksum, since here the stored bytes are the source
     * bytes.
     */
    private static BackupData block(long number, String content) {
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        MD5Value md5 = new MD5Value(MD5.generateChecksum(data));
        SourceBlock sb = new SourceBlock(data.length, 0, md5);
        sb.setBlockNumber(number);
        return new BackupData(sb, md5, ByteBuffer.wrap(data));
    }

    /**
     * Reads every remaining byte of the block's buffer, advancing its position, and decodes them
     * as UTF-8.
     */
    private static String content(BackupData data) {
        ByteBuffer buf = data.getDataBuffer();
        byte[] bytes = new byte[buf.remaining()];
        buf.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Compacting drops removed blocks and blocks whose stored bytes no longer match their checksum, and the kept
     * blocks are still read back whole from their new places.
     */
    @Test
    public void compactKeepsIntactBlocksOnly() throws Exception {
        // The 1 << 20 limit, 1 MiB, is far above the 14 + 3 + 7 + 17 = 41 bytes written here.
        BlockArchive archive = new BlockArchive(tmp.getRoot().getPath(), 1 << 20);
        archive.open();
        archive.addBlockRecord(block(0, "zero zero zero"));
        archive.addBlockRecord(block(1, "one"));
        archive.addBlockRecord(block(2, "two two"));
        archive.addBlockRecord(block(3, "three three three"));
        archive.removeBlock(1);
        archive.close();

        // damage block 2's stored bytes
        long pos2 = "zero zero zero".length() + "one".length();
        // Blocks lie end to end in the data file and block 1's bytes are still there after
        // removeBlock, so block 2 starts at 14 + 3 = 17. One byte there is overwritten so its
        // stored bytes no longer match their MD5.
        RandomAccessFile raf = new RandomAccessFile(new File(tmp.getRoot(), BlockArchive.BLOCK_DATA_FILE), "rw");
        raf.seek(pos2);
        raf.write('X');
        raf.close();

        archive.open();
        CompactStats stats = new CompactStats();
        // The asserts expect blocks 1 and 2 gone, 0 and 3 kept, the data file at 14 + 17 = 31
        // bytes, and the next block number still 4, so compacting frees no numbers for reuse.
        BlockArchive.CompactBlocksPercentScrapRule rule = new BlockArchive.CompactBlocksPercentScrapRule(0.05);
        archive.compact(rule, stats, NO_CONTROL);

        assertEquals(1, stats.getNumBlocksFailedChecksum());
        assertEquals(2, archive.getNumRecords());
        assertNull(archive.getBackupData(1));
        assertNull(archive.getBackupData(2));
        assertEquals("zero zero zero", content(archive.getBackupData(0)));
        assertEquals("three three three", content(archive.getBackupData(3)));
        assertEquals(("zero zero zero" + "three three three").length(), archive.getBlockDataFileSize());
        assertEquals(4, archive.getNextBlockNum());
        archive.close();
    }

    @Test
    public void dataFileMayNotPassItsMaximumSize() throws Exception {
        // With a 10-byte limit the 8-byte first block fits, but 8 + 3 = 11 would pass it, so the
        // second add must throw DataFileTooLargeException and the record count stays at 1.
        BlockArchive archive = new BlockArchive(tmp.getRoot().getPath(), 10);
        archive.open();
        archive.addBlockRecord(block(0, "12345678"));
        try {
            archive.addBlockRecord(block(1, "abc"));
            assertTrue("expected DataFileTooLargeException", false);
        } catch (DataFileTooLargeException e) {
            assertEquals(1, archive.getNumRecords());
        } finally {
            archive.close();
        }
    }
}
