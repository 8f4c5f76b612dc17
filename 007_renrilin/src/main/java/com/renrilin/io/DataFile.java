package com.renrilin.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.logging.Logger;

/**
 * A file read and written at given positions through a file channel. The file is created on open and locked while
 * it is open (see {@link #isLocked()}). A maximum size may be set; a write past it throws
 * {@link DataFileTooLargeException}.
 */
public class DataFile implements IDataFile {
    private static final Logger log = Logger.getLogger(DataFile.class.getName());

    private final File path;
    private RandomAccessFile raf;
    private FileChannel channel;
    private FileLock lock;
    private long maxSize = Long.MAX_VALUE;

    public DataFile(String path) {
        this.path = new File(path);
    }

    public DataFile(File path) {
        this.path = path;
    }

    /**
     * Opens the file if not open yet; a file that is open stays as it is.
     */
    public synchronized IDataFile open() throws FileNotFoundException, FileLockException, IOException {
        if (channel == null) {
            File parent = path.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            raf = new RandomAccessFile(path, "rw");
            channel = raf.getChannel();
            try {
                lock = channel.tryLock();
            } catch (OverlappingFileLockException e) {
                lock = null;
            } catch (IOException e) {
                cleanup();
                throw new FileLockException("Unable to lock " + path + ", " + e, e);
            }
            if (lock == null) {
                log.warning("Data file is locked by another user: " + path);
            }
        }
        return this;
    }

    public static void open(IDataFile dataFile) throws FileNotFoundException, FileLockException, IOException {
        if (dataFile != null) {
            dataFile.open();
        }
    }

    public static void close(IDataFile dataFile) {
        if (dataFile != null) {
            dataFile.close();
        }
    }

    public synchronized void close() {
        if (isOpen()) {
            cleanup();
        }
    }

    /**
     * Releases the lock and the file; subclasses close what they hold beside it.
     */
    protected void cleanup() {
        try {
            if (lock != null && lock.isValid()) {
                lock.release();
            }
        } catch (IOException e) {
            log.fine("Unable to release lock of " + path + ", " + e);
        }
        lock = null;
        IOUtil.close(channel);
        IOUtil.close(raf);
        channel = null;
        raf = null;
    }

    public synchronized boolean isOpen() {
        return channel != null;
    }

    public synchronized void checkOpen() throws DataFileClosedException {
        if (channel == null) {
            throw new DataFileClosedException("Data file is closed: " + path);
        }
    }

    public synchronized boolean isLocked() {
        return lock != null && lock.isValid();
    }

    public void setMaxSize(long maxSize) {
        this.maxSize = maxSize > 0 ? maxSize : Long.MAX_VALUE;
    }

    /**
     * Empties the file.
     */
    public synchronized void clear() throws IOException {
        truncate(0);
    }

    public synchronized void truncate(long size) throws IOException {
        checkOpen();
        if (size < channel.size()) {
            channel.truncate(size);
        }
    }

    public synchronized boolean delete() {
        close();
        return !path.exists() || path.delete();
    }

    public boolean exists() {
        return path.exists();
    }

    public File getPath() {
        return path;
    }

    /**
     * The length on disk, 0 if there is no file.
     */
    public synchronized long length() {
        try {
            return channel != null ? channel.size() : path.length();
        } catch (IOException e) {
            return path.length();
        }
    }

    /**
     * The size of the data; the next byte appended goes at this position.
     */
    public synchronized long getDataSize() throws IOException {
        checkOpen();
        return channel.size();
    }

    /**
     * The size of the contents whether open or not.
     */
    public long getContentsSize() {
        return length();
    }

    public boolean canWrite() {
        return path.exists() ? path.canWrite() : true;
    }

    /**
     * Writes all remaining bytes of the buffer at the position.
     */
    public synchronized void write(ByteBuffer buf, long position) throws IOException {
        checkOpen();
        int len = buf.remaining();
        if (position + len > maxSize) {
            throw new DataFileTooLargeException("Write past maximum size " + maxSize + " - position=" + position
                    + ", length=" + len + ", " + this);
        }
        long pos = position;
        while (buf.hasRemaining()) {
            pos += channel.write(buf, pos);
        }
    }

    public void write(byte[] bytes, long position) throws IOException {
        write(ByteBuffer.wrap(bytes), position);
    }

    /**
     * Reads into the buffer's remaining space from the position; stops early at the end of the file.
     * 
     * @return the number of bytes read
     */
    public synchronized int get(ByteBuffer buf, long position) throws IOException {
        checkOpen();
        int total = 0;
        long pos = position;
        while (buf.hasRemaining()) {
            int n = channel.read(buf, pos);
            if (n < 0) {
                break;
            }
            total += n;
            pos += n;
        }
        return total;
    }

    /**
     * Fills the array from the position.
     */
    public synchronized void get(byte[] bytes, long position) throws IOException {
        int n = get(ByteBuffer.wrap(bytes), position);
        if (n != bytes.length) {
            throw new DataFileIOException("Short read at position=" + position + ", wanted=" + bytes.length
                    + ", read=" + n + ", " + this);
        }
    }

    public byte[] getBytes(int length, long position) throws IOException {
        byte[] bytes = new byte[length];
        get(bytes, position);
        return bytes;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + path + ", open=" + isOpen() + ", length=" + length() + "]";
    }
}
