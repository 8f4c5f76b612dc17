/*
 * Tests BplusTreeIndexFile, a file-backed index that maps 16 byte keys to long positions, against
 * a TreeMap holding what the index should contain. Keys are set, a third of them are removed, and
 * after a close and reopen the key iterator must walk them in the TreeMap's order, with matching
 * positions. A second test opens the same file in a second instance while the first still holds
 * uncommitted changes, and expects BplusTreeCleared and an empty index.
 */
package com.renrilin.bplusj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renrilin.io.IOIterator;
import com.renrilin.utils.ByteArray;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BplusTreeIndexFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Packs two longs into the 16 byte key length the index is opened with; the TreeMap orders
     * these by ByteArray's own comparison, which the index's order must match.
     */
    private static ByteArray key(long a, long b) {
        return new ByteArray(ByteBuffer.allocate(16).putLong(a).putLong(b).array());
    }

    /** Enough keys to split leaves and inner nodes, kept in order across a reopen, with removals. */
    @Test
    public void keysStayOrderedAndFoundAfterSplitsRemovalsAndReopen() throws Exception {
        String path = new File(tmp.getRoot(), "idx").getPath();
        TreeMap<ByteArray, Long> expected = new TreeMap<ByteArray, Long>();
        BplusTreeIndexFile index = new BplusTreeIndexFile(path, 16);
        index.open();
        Random r = new Random(7);
        // The fixed seed gives the same 40000 keys on every run; a repeated key would simply be
        // overwritten in both maps, so they stay alike.
        for (int i = 0; i < 40000; i++) {
            ByteArray k = key(r.nextLong(), r.nextLong());
            index.set(k, i, false);
            expected.put(k, (long) i);
        }
        int n = 0;
        // Copies the keys to an array first so the TreeMap is not changed while its key set is
        // iterated; every third key in order, starting with the first, is removed from both maps.
        for (ByteArray k : expected.keySet().toArray(new ByteArray[0])) {
            if (n++ % 3 == 0) {
                assertTrue(index.removeKey(k));
                expected.remove(k);
            }
        }
        index.close();

        index = new BplusTreeIndexFile(path, 16);
        index.open();
        assertEquals(expected.size(), index.size());
        IOIterator<ByteArray> iter = index.keyIterator();
        for (ByteArray k : expected.keySet()) {
            assertTrue(iter.hasNext());
            ByteArray got = iter.next();
            assertEquals(k, got);
            // getPosition returns the value last passed to set for that key.
            assertEquals(expected.get(k).longValue(), index.getPosition(got));
        }
        assertFalse(iter.hasNext());
        // A key that is not in the index gives -1.
        assertEquals(-1, index.getPosition(key(1, 2)));
        assertEquals(expected.firstKey(), index.firstKey());
        // nextKey of the largest key gives null.
        assertNull(index.nextKey(expected.lastKey()));
        index.close();
    }

    /** A change never committed (as after a crash) makes the next open clear the index. */
    @Test
    public void uncommittedIndexIsClearedOnOpen() throws Exception {
        String path = new File(tmp.getRoot(), "idx2").getPath();
        BplusTreeIndexFile index = new BplusTreeIndexFile(path, 16);
        index.open();
        index.set(key(1, 1), 10, true);
        index.set(key(2, 2), 20, false);
        // simulate a crash: the file is left as it is, without commit or close
        BplusTreeIndexFile other = new BplusTreeIndexFile(path, 16);
        try {
            other.open();
            fail("expected BplusTreeCleared");
        } catch (BplusTreeCleared e) {
            // After the clear the second instance is usable and empty.
            assertNull(other.firstKey());
        }
    }
}
