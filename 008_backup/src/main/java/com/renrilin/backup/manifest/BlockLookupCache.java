/*
 * Indexes reusable blocks in memory by weak checksum, each weak value mapping to a short list of
 * entries holding block number, source length and strong checksum. Blocks come in either by number
 * from the source block manifest through loadExistingBlocks, or directly as SourceBlocks through
 * add. A lookup can test containsWeak cheaply and then call getMatchingBlock, which confirms
 * length and strong checksum. The number of entries is capped, and reaching the cap empties the
 * whole cache rather than dropping single entries. Every method that touches the map synchronizes
 * on the cache.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.save.delta.ExistingBlocks;
import com.renrilin.crypto.MD5Value;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Source blocks that a save may reuse, looked up by weak checksum and confirmed by strong checksum and length: the
 * blocks of the file's last version (loaded from the source block manifest) and the blocks saved since.
 */
public class BlockLookupCache {
    private static final Logger log = Logger.getLogger(BlockLookupCache.class.getName());

    /**
     * 1 << 20 is 1,048,576 entries across all lists.
     */
    private static final int MAX_ENTRIES = 1 << 20;

    private final ISourceBlockManifest manifest;
    private final Map<Integer, List<Entry>> byWeak = new HashMap<Integer, List<Entry>>();
    /**
     * Counts entries in all lists, not weak checksum keys, so two blocks sharing one weak checksum
     * count as 2.
     */
    private int size;

    public BlockLookupCache(ISourceBlockManifest manifest) {
        this.manifest = manifest;
    }

    /**
     * Loads the given blocks from the source block manifest into the cache and tells the existing blocks of each.
     */
    public synchronized void loadExistingBlocks(long[] blockNumbers, ExistingBlocks existingBlocks) throws IOException {
        for (long blockNumber : blockNumbers) {
            SourceBlock block = manifest.getSourceBlock(blockNumber);
            // Missing and removed blocks are skipped for both the cache and existingBlocks.
            if (block == null || block.isRemoved()) {
                continue;
            }
            addToCache(blockNumber, block.getSourceLength(), block.getWeakChecksum(), block.getStrongChecksum());
            // existingBlocks may be null when only the cache is to be filled.
            if (existingBlocks != null) {
                existingBlocks.addBlock(blockNumber, block.getSourceLength(), block.getWeakChecksum(), block
                        .getStrongChecksum());
            }
        }
    }

    public synchronized boolean containsWeak(int weakChecksum) {
        return byWeak.containsKey(weakChecksum);
    }

    /**
     * @return the number of a cached block with these checksums and length, or -1
     */
    public synchronized long getMatchingBlock(int weakChecksum, MD5Value strongChecksum, int sourceLength) {
        // Entries under one weak checksum are searched in the order they were added, and the first
        // one whose length and strong checksum both match wins.
        List<Entry> entries = byWeak.get(weakChecksum);
        if (entries != null) {
            for (Entry e : entries) {
                if (e.sourceLength == sourceLength && e.strongChecksum.equals(strongChecksum)) {
                    return e.blockNumber;
                }
            }
        }
        return -1L;
    }

    public synchronized void add(SourceBlock block) {
        if (!block.isRemoved()) {
            addToCache(block.getBlockNumber(), block.getSourceLength(), block.getWeakChecksum(), block
                    .getStrongChecksum());
        }
    }

    public synchronized void addToCache(long blockNumber, int sourceLength, int weakChecksum, MD5Value strongChecksum) {
        // Checked before adding: once 1,048,576 entries are held, the next add clears everything,
        // so the new entry becomes the only one.
        if (size >= MAX_ENTRIES) {
            log.fine("Block lookup cache is full, clearing it. size=" + size);
            clear();
        }
        List<Entry> entries = byWeak.get(weakChecksum);
        if (entries == null) {
            entries = new ArrayList<Entry>(1);
            byWeak.put(weakChecksum, entries);
        }
        // A block number already listed under this weak checksum is not added again, so size is
        // not raised twice for it.
        for (Entry e : entries) {
            if (e.blockNumber == blockNumber) {
                return;
            }
        }
        entries.add(new Entry(blockNumber, sourceLength, strongChecksum));
        size++;
    }

    public synchronized int size() {
        return size;
    }

    public synchronized void clear() {
        byWeak.clear();
        size = 0;
    }

    /**
     * Nothing is held outside memory, so closing and deleting both only empty the cache.
     */
    public void close() {
        clear();
    }

    public void delete() {
        clear();
    }

    private static final class Entry {
        final long blockNumber;
        final int sourceLength;
        final MD5Value strongChecksum;

        Entry(long blockNumber, int sourceLength, MD5Value strongChecksum) {
            this.blockNumber = blockNumber;
            this.sourceLength = sourceLength;
            this.strongChecksum = strongChecksum;
        }
    }
}
