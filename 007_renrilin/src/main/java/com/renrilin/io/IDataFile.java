package com.renrilin.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A file of data that is opened, read and written at positions, and closed.
 */
public interface IDataFile {

    public IDataFile open() throws FileNotFoundException, FileLockException, IOException;

    public void close();

    public void clear() throws IOException;

    public void checkOpen() throws DataFileClosedException;

    public boolean delete();

    public boolean exists();

    public File getPath();

    public long length();

    public boolean canWrite();

    public boolean isLocked();
}
