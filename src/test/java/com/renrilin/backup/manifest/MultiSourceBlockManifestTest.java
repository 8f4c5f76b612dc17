/*
 * Checks how MultiSourceBlockManifest hands out block numbers: getNewBlockNum reserves them in
 * order, a reserved number never recorded counts as skipped and has no block, and after a reopen
 * the next number follows the highest recorded block. truncateAfterBlockNumber drops the later
 * records and brings the next number back to just after the kept block.
 */
package com.renrilin.backup.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renrilin.crypto.MD5Value;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MultiSourceBlockManifestTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Only the length and the block number matter to the asserts; the weak checksum is 31 times
     * the length.
     */
    private static SourceBlock block(long number, int length) {
        SourceBlock b = new SourceBlock(length, length * 31, new MD5Value(new byte[16]));
        b.setBlockNumber(number);
        return b;
    }

    /** Reserved numbers, skipped numbers and truncation decide the numbers new blocks get, also after a reopen. */
    @Test
    public void newBlockNumbersFollowTheManifest() throws Exception {
        String path = tmp.getRoot().getPath();
        MultiSourceBlockManifest bmf = new MultiSourceBlockManifest(path);
        bmf.open();
        long a = bmf.getNewBlockNum();
        long skipped = bmf.getNewBlockNum();
        long c = bmf.getNewBlockNum();
        bmf.addBlockRecord(block(a, 10));
        bmf.addBlockRecord(block(c, 30));
        assertEquals(1, bmf.getNumSkipped());
        assertNull(bmf.getSourceBlock(skipped));
        assertEquals(30, bmf.getSourceBlock(c).getSourceLength());
        // Record numbers count stored records only, so c, the third number handed out, is record
        // 1.
        assertEquals(c, bmf.getSourceBlockForRecordNum(1).getBlockNumber());
        bmf.close();

        bmf = new MultiSourceBlockManifest(path);
        bmf.open();
        assertEquals(c + 1, bmf.getNewBlockNum());
        bmf.truncateAfterBlockNumber(a);
        assertEquals(1, bmf.getNumRecords());
        assertEquals(a + 1, bmf.getNewBlockNum());
        bmf.close();
    }
}
