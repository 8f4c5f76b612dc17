/*
 * Wraps a File with a RandomAccessFile opened on demand: open creates it once, getFileChannel
 * exposes its channel while open, and close releases it so the handle can be opened again.
 */
package com.renrilin.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 * An open file and its channel.
 */
public class FileHandle {
    private final File file;
    private RandomAccessFile raf;

    public FileHandle(File file) {
        this.file = file;
    }

    /**
     * Opens a handle on the file, for writing (created if missing) or for reading.
     */
    public static FileHandle getFileHandle(File file, boolean write) throws IOException {
        FileHandle handle = new FileHandle(file);
        handle.open(write);
        return handle;
    }

    public synchronized void open(boolean write) throws FileNotFoundException {
        // A second open does nothing, even with a different write flag; the first mode stays until
        // close.
        if (raf == null) {
            raf = new RandomAccessFile(file, write ? "rw" : "r");
        }
    }

    public synchronized FileChannel getFileChannel() {
        return raf != null ? raf.getChannel() : null;
    }

    public File getFile() {
        return file;
    }

    public synchronized void close() {
        // Can be called again: a second close passes null to IOUtil.close, which does nothing with
        // null.
        IOUtil.close(raf);
        raf = null;
    }

    public static void close(FileHandle handle) {
        if (handle != null) {
            handle.close();
        }
    }

    @Override
    public String toString() {
        return "FileHandle[" + file + "]";
    }
}
