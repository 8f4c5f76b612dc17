/*
 * Keeps a sorted map from fixed-length byte keys to long values in a paged file, with the tree's
 * nodes cached in memory. Lookups go down from the root page through inner nodes to a leaf;
 * ordered walks then follow the leaves' next links. set and removeKey change cached nodes and
 * record their pages as dirty, and commit writes those pages before the header. open must come
 * first, since every public lookup or change checks that the index is open. The methods are
 * synchronized on the index, and an iterator calls back into them at each step.
 */
package com.renrilin.bplusj;

import com.renrilin.io.DataFile;
import com.renrilin.io.IOIterator;
import com.renrilin.utils.ByteArray;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * A B+ tree index on disk: fixed length keys in byte order, each with a long value (usually a position in another
 * file).
 * <p>
 * The file is a header page followed by node pages of {@link #PAGE_SIZE} bytes. Leaves are linked left to right.
 * Changes stay in memory until {@link #commit()} (or close) writes the changed pages and marks the header as committed.
 * The header is marked uncommitted on disk before the first change after a commit, so an index left uncommitted by a
 * crash is found on open, cleared, and reported with {@link BplusTreeCleared}. Removing a key takes it out of its leaf
 * without merging leaves; empty leaves are skipped when walking.
 */
public class BplusTreeIndexFile {
    private static final Logger log = Logger.getLogger(BplusTreeIndexFile.class.getName());

    public static final int PAGE_SIZE = 4096;
    private static final int MAGIC = 0x42505431;
    private static final int NODE_HEADER_SIZE = 1 + 2 + 8;
    /**
     * Stored as the root page or as a leaf's next link to mean that there is none.
     */
    private static final long NONE = -1L;
    /**
     * Above this many cached nodes, commit drops the whole cache once its pages are written; pages
     * are read back from disk when next needed.
     */
    private static final int MAX_CLEAN_CACHED_PAGES = 4096;

    private final DataFile file;
    private final int keyLen;
    private final int leafMax;
    private final int innerMax;

    private long root = NONE;
    private long pageCount = 1;
    private long size;
    private boolean markedUncommitted;
    private boolean open;

    /**
     * Holds nodes by page number, both read and newly made; it is the only copy of a dirty page
     * until commit writes it.
     */
    private final Map<Long, Node> cache = new HashMap<Long, Node>();
    private final Set<Long> dirty = new HashSet<Long>();

    public BplusTreeIndexFile(String path, int keyLen) {
        this.file = new DataFile(path);
        this.keyLen = keyLen;
        // Each leaf entry takes a key and an 8-byte value after the 11-byte node header; for
        // keyLen 16 this is (4096 - 11) / 24 = 170 entries.
        this.leafMax = (PAGE_SIZE - NODE_HEADER_SIZE) / (keyLen + 8);
        // An inner node also stores its first child before the pairs, hence the extra 8 bytes; for
        // keyLen 16 this is 4077 / 24 = 169 separators.
        this.innerMax = (PAGE_SIZE - NODE_HEADER_SIZE - 8) / (keyLen + 8);
    }

    /**
     * Opens the index; one that was not committed or is damaged is cleared and {@link BplusTreeCleared} thrown (the
     * index is then open and empty).
     */
    public synchronized void open() throws IOException {
        if (open) {
            return;
        }
        file.open();
        open = true;
        cache.clear();
        dirty.clear();
        // An empty file gets a fresh committed header, with no root and only page 0 in use.
        if (file.getDataSize() == 0) {
            initEmpty();
            return;
        }
        // The header holds magic, key length, root, page count, size and the committed flag, which
        // is 33 bytes.
        ByteBuffer h = ByteBuffer.allocate(4 + 4 + 8 + 8 + 8 + 1);
        file.get(h, 0);
        h.flip();
        String problem = null;
        // Each check stops at its first failure, so the later fields are only read from a header
        // that is long enough and has the right magic and key length.
        if (h.remaining() < h.capacity()) {
            problem = "short header";
        } else if (h.getInt() != MAGIC) {
            problem = "bad magic";
        } else if (h.getInt() != keyLen) {
            problem = "key length differs";
        } else {
            root = h.getLong();
            pageCount = h.getLong();
            size = h.getLong();
            if (h.get() != 1) {
                problem = "not committed";
            } else if (pageCount < 1 || file.getDataSize() < pageCount * PAGE_SIZE) {
                problem = "file shorter than its pages";
            }
        }
        markedUncommitted = false;
        if (problem != null) {
            log.warning("B+ tree index " + problem + ", clearing it. " + this);
            // The index is already marked open, so clear passes checkOpen, truncates the file and
            // writes an empty committed header before the exception is thrown.
            clear();
            throw new BplusTreeCleared("B+ tree index " + problem + " and was cleared: " + file.getPath());
        }
    }

    private void initEmpty() throws IOException {
        root = NONE;
        pageCount = 1;
        size = 0;
        cache.clear();
        dirty.clear();
        markedUncommitted = false;
        writeHeader(true);
    }

    private void writeHeader(boolean committed) throws IOException {
        // Pads the header to a whole page, so that node pages start at multiples of PAGE_SIZE and
        // page 0 is never used for a node.
        ByteBuffer h = ByteBuffer.allocate(PAGE_SIZE);
        h.putInt(MAGIC).putInt(keyLen).putLong(root).putLong(pageCount).putLong(size).put((byte) (committed ? 1 : 0));
        h.rewind();
        file.write(h, 0);
    }

    /**
     * Writes the changed pages and marks the index committed.
     */
    public synchronized void commit() throws IOException {
        // Does nothing when no change was made since the last commit, because markChanging sets
        // the flag on the first change.
        if (!open || !markedUncommitted) {
            return;
        }
        ByteBuffer buf = ByteBuffer.allocate(PAGE_SIZE);
        // Every dirty page is written before the committed header. If the writes stop partway, the
        // header on disk still reads uncommitted, so the next open clears the index.
        for (Long page : dirty) {
            buf.clear();
            cache.get(page).write(buf);
            buf.rewind();
            file.write(buf, page * PAGE_SIZE);
        }
        dirty.clear();
        writeHeader(true);
        markedUncommitted = false;
        // After the flush every cached node is clean, so dropping them all loses nothing.
        if (cache.size() > MAX_CLEAN_CACHED_PAGES) {
            cache.clear();
        }
    }

    public synchronized void close() {
        if (open) {
            try {
                // A failed commit is only logged, and the file is closed anyway.
                commit();
            } catch (IOException e) {
                log.warning("Unable to commit B+ tree index on close, " + e + ", " + this);
            }
            file.close();
            open = false;
            cache.clear();
            dirty.clear();
        }
    }

    /**
     * Removes every key.
     */
    public synchronized void clear() throws IOException {
        checkOpen();
        file.truncate(0);
        initEmpty();
    }

    public synchronized boolean delete() {
        // Cached and dirty pages are dropped without being written.
        open = false;
        cache.clear();
        dirty.clear();
        return file.delete();
    }

    public synchronized long size() {
        return size;
    }

    // ------------------------------------------------------------------ lookups

    /**
     * @return the value for the key, or -1 if the key is not in the index.
     */
    public synchronized long getPosition(ByteArray key) throws IOException {
        checkOpen();
        if (root == NONE) {
            return -1;
        }
        // findLeaf needs a root page, which is why the empty case returns first.
        Node leaf = findLeaf(key.array());
        int i = leaf.indexOf(key.array());
        return i >= 0 ? leaf.values[i] : -1;
    }

    public synchronized boolean containsKey(ByteArray key) throws IOException {
        checkOpen();
        return root != NONE && findLeaf(key.array()).indexOf(key.array()) >= 0;
    }

    public synchronized ByteArray firstKey() throws IOException {
        checkOpen();
        if (root == NONE) {
            return null;
        }
        Node node = page(root);
        // The leftmost path always takes child 0, which leads to the leaf with the smallest keys.
        while (!node.leaf) {
            node = page(node.values[0]);
        }
        return firstFrom(node, 0);
    }

    /**
     * @return the smallest key greater than the given key, or null if there is none.
     */
    public synchronized ByteArray nextKey(ByteArray key) throws IOException {
        checkOpen();
        if (root == NONE) {
            return null;
        }
        byte[] k = key.array();
        Node leaf = findLeaf(k);
        int i = 0;
        // Skips the leaf's keys that are less than or equal to the given key, so the given key
        // need not be in the index.
        while (i < leaf.n && ByteArray.compare(leaf.keys[i], k) <= 0) {
            i++;
        }
        return firstFrom(leaf, i);
    }

    private ByteArray firstFrom(Node leaf, int i) throws IOException {
        Node node = leaf;
        int idx = i;
        // Crosses leaves left empty by removeKey, or a leaf with no key left past idx, by
        // following next links until a key or the end of the chain is found.
        while (idx >= node.n) {
            if (node.next == NONE) {
                return null;
            }
            node = page(node.next);
            idx = 0;
        }
        // Returns a copy, so callers cannot change a key stored in a node.
        return new ByteArray(node.keys[idx].clone());
    }

    /**
     * Walks the keys in order. The walk asks the tree for the next key at every step, so it survives changes made
     * while walking.
     */
    public IOIterator<ByteArray> keyIterator() {
        return new IOIterator<ByteArray>() {
            private ByteArray last;
            private ByteArray pending;
            private boolean started;

            public boolean hasNext() throws IOException {
                if (pending == null) {
                    // The first call starts at firstKey; each later call asks for the key after
                    // the last one returned, so a key removed or added during the walk is handled
                    // by the current tree.
                    pending = started ? (last != null ? nextKey(last) : null) : firstKey();
                    started = true;
                }
                return pending != null;
            }

            public ByteArray next() throws IOException {
                if (!hasNext()) {
                    throw new java.util.NoSuchElementException();
                }
                last = pending;
                pending = null;
                return last;
            }
        };
    }

    // ------------------------------------------------------------------ changes

    /**
     * Sets the key's value, adding the key if new; commits afterwards if asked.
     */
    public synchronized void set(ByteArray key, long value, boolean commit) throws IOException {
        checkOpen();
        byte[] k = key.array();
        // Every page's layout depends on keyLen, so a key of another length is refused before
        // anything is marked changed.
        if (k.length != keyLen) {
            throw new IllegalArgumentException("Key length " + k.length + " != " + keyLen + " for " + this);
        }
        // The header is marked uncommitted on disk before any node changes, even a value replaced
        // in place.
        markChanging();
        if (root == NONE) {
            Node leaf = newNode(true);
            root = leaf.page;
        }
        // A clone is stored, so the caller's array can change without affecting the tree.
        Split split = insert(root, k.clone(), value);
        // A root split makes a new inner root with one separator: the old root on the left and the
        // split-off page on the right.
        if (split != null) {
            Node newRoot = newNode(false);
            newRoot.n = 1;
            newRoot.keys[0] = split.key;
            newRoot.values[0] = root;
            newRoot.values[1] = split.page;
            root = newRoot.page;
        }
        if (commit) {
            commit();
        }
    }

    /**
     * @return true if the key was in the index.
     */
    public synchronized boolean removeKey(ByteArray key) throws IOException {
        checkOpen();
        if (root == NONE) {
            return false;
        }
        Node leaf = findLeaf(key.array());
        int i = leaf.indexOf(key.array());
        if (i < 0) {
            return false;
        }
        markChanging();
        // Only the leaf is changed. The parents' separators stay, which still routes lookups
        // correctly, and an emptied leaf stays in the chain.
        System.arraycopy(leaf.keys, i + 1, leaf.keys, i, leaf.n - i - 1);
        System.arraycopy(leaf.values, i + 1, leaf.values, i, leaf.n - i - 1);
        leaf.n--;
        dirty.add(leaf.page);
        size--;
        return true;
    }

    private void markChanging() throws IOException {
        if (!markedUncommitted) {
            writeHeader(false);
            markedUncommitted = true;
        }
    }

    private Split insert(long pageId, byte[] key, long value) throws IOException {
        Node node = page(pageId);
        if (node.leaf) {
            int i = node.indexOf(key);
            if (i >= 0) {
                node.values[i] = value;
                dirty.add(node.page);
                return null;
            }
            // indexOf returned -(insertion point) - 1; for example, -3 means the key goes at index
            // 2.
            int pos = -(i + 1);
            System.arraycopy(node.keys, pos, node.keys, pos + 1, node.n - pos);
            System.arraycopy(node.values, pos, node.values, pos + 1, node.n - pos);
            node.keys[pos] = key;
            node.values[pos] = value;
            node.n++;
            size++;
            dirty.add(node.page);
            // Node arrays have room for one entry over the maximum, so the leaf can overflow here
            // before it is split.
            if (node.n <= leafMax) {
                return null;
            }
            Node right = newNode(true);
            // For leafMax 170, the 171 entries split as 85 kept on the left and 86 moved right.
            // The right leaf's first key is copied up as the separator and stays in the leaf,
            // which fits childIndex sending equal keys to the right.
            int keep = node.n / 2;
            right.n = node.n - keep;
            System.arraycopy(node.keys, keep, right.keys, 0, right.n);
            System.arraycopy(node.values, keep, right.values, 0, right.n);
            Arrays.fill(node.keys, keep, node.n, null);
            node.n = keep;
            // Links the new leaf into the chain between the node and its old successor, keeping
            // the leaves in order for walks.
            right.next = node.next;
            node.next = right.page;
            return new Split(right.keys[0], right.page);
        }
        int idx = node.childIndex(key);
        Split split = insert(node.values[idx], key, value);
        if (split == null) {
            return null;
        }
        // The new separator goes at idx and the new child at idx + 1, just right of the child that
        // split.
        System.arraycopy(node.keys, idx, node.keys, idx + 1, node.n - idx);
        System.arraycopy(node.values, idx + 1, node.values, idx + 2, node.n - idx);
        node.keys[idx] = split.key;
        node.values[idx + 1] = split.page;
        node.n++;
        dirty.add(node.page);
        if (node.n <= innerMax) {
            return null;
        }
        Node right = newNode(false);
        // For 170 separators, mid is 85: keys 0 to 84 and 86 children stay on the left, key 85
        // moves up and is not kept in either node, and the right node gets 84 keys and 85
        // children.
        int mid = node.n / 2;
        byte[] sep = node.keys[mid];
        right.n = node.n - mid - 1;
        System.arraycopy(node.keys, mid + 1, right.keys, 0, right.n);
        System.arraycopy(node.values, mid + 1, right.values, 0, right.n + 1);
        Arrays.fill(node.keys, mid, node.n, null);
        node.n = mid;
        return new Split(sep, right.page);
    }

    private Node findLeaf(byte[] key) throws IOException {
        Node node = page(root);
        while (!node.leaf) {
            node = page(node.values[node.childIndex(key)]);
        }
        return node;
    }

    private Node newNode(boolean leaf) {
        // Page numbers grow by one and pages are never reused; page 1 is the first node, because
        // page 0 is the header.
        Node node = new Node(pageCount++, leaf);
        cache.put(node.page, node);
        dirty.add(node.page);
        return node;
    }

    private Node page(long pageId) throws IOException {
        Node node = cache.get(pageId);
        if (node == null) {
            ByteBuffer buf = ByteBuffer.allocate(PAGE_SIZE);
            int n = file.get(buf, pageId * PAGE_SIZE);
            // A page that cannot be read in full means the file is damaged, and it is reported
            // rather than parsed.
            if (n != PAGE_SIZE) {
                throw new IOException("B+ tree page " + pageId + " is incomplete (" + n + " bytes), " + this);
            }
            buf.flip();
            node = new Node(pageId, buf);
            cache.put(pageId, node);
        }
        return node;
    }

    private void checkOpen() throws IOException {
        if (!open) {
            throw new IOException("B+ tree index is not open: " + file.getPath());
        }
    }

    @Override
    public String toString() {
        return "BplusTreeIndexFile[" + file.getPath() + ", keyLen=" + keyLen + ", size=" + size + ", pages=" + pageCount
                + "]";
    }

    private static final class Split {
        final byte[] key;
        final long page;

        Split(byte[] key, long page) {
            this.key = key;
            this.page = page;
        }
    }

    /**
     * A leaf holds keys and their values; an inner node holds n keys and n + 1 child pages (in values).
     */
    private final class Node {
        final long page;
        final boolean leaf;
        int n;
        long next = NONE;
        final byte[][] keys;
        final long[] values;

        Node(long page, boolean leaf) {
            this.page = page;
            this.leaf = leaf;
            // There is one spare slot for the entry that overflows before a split, and values has
            // one more for an inner node's extra child.
            int max = (leaf ? leafMax : innerMax) + 1;
            keys = new byte[max][];
            values = new long[max + 1];
        }

        Node(long page, ByteBuffer buf) {
            // The first byte of the page tells whether it is a leaf, and that decides the array
            // sizes in the other constructor.
            this(page, buf.get() == 1);
            n = buf.getShort();
            next = buf.getLong();
            if (!leaf) {
                values[0] = buf.getLong();
            }
            for (int i = 0; i < n; i++) {
                keys[i] = new byte[keyLen];
                buf.get(keys[i]);
                // An inner node's first child was read before the loop, so separator i's child
                // goes into values[i + 1].
                values[leaf ? i : i + 1] = buf.getLong();
            }
        }

        void write(ByteBuffer buf) {
            buf.put((byte) (leaf ? 1 : 0));
            buf.putShort((short) n);
            buf.putLong(next);
            if (!leaf) {
                buf.putLong(values[0]);
            }
            for (int i = 0; i < n; i++) {
                buf.put(keys[i]);
                buf.putLong(values[leaf ? i : i + 1]);
            }
        }

        /** Binary search of a leaf: the index, or -(insertion point) - 1. */
        int indexOf(byte[] key) {
            int lo = 0;
            int hi = n - 1;
            while (lo <= hi) {
                int mid = (lo + hi) >>> 1;
                int c = ByteArray.compare(keys[mid], key);
                if (c < 0) {
                    lo = mid + 1;
                } else if (c > 0) {
                    hi = mid - 1;
                } else {
                    return mid;
                }
            }
            return -(lo + 1);
        }

        /** The child of an inner node that holds the key: the number of separators not greater than the key. */
        int childIndex(byte[] key) {
            int lo = 0;
            int hi = n;
            while (lo < hi) {
                int mid = (lo + hi) >>> 1;
                // Keys equal to a separator go right, to the child whose smallest key is that
                // separator.
                if (ByteArray.compare(keys[mid], key) <= 0) {
                    lo = mid + 1;
                } else {
                    hi = mid;
                }
            }
            return lo;
        }
    }
}
