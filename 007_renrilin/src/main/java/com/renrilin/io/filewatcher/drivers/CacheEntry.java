/*
 * Records one watched file or directory for the cache driver: its parent folder, the last seen
 * modification time and, for directories watched with sub-directories, a set of known children.
 */
package com.renrilin.io.filewatcher.drivers;

import java.io.File;
import java.io.Serializable;
import java.util.HashSet;

class CacheEntry implements Serializable {

    private static final long serialVersionUID = -4569592076632169556L;
    boolean isDirectory = false;
    boolean watchSubDirs = true;
    File file;
    File parentFolder;
    long modified;
    HashSet<File> fileList = null;

    CacheEntry(File parentFolder, File file, boolean watchSubDirs) {
        this.parentFolder = parentFolder;
        this.watchSubDirs = watchSubDirs;
        this.file = file;

        if (file.isDirectory()) {
            isDirectory = true;
            if (this.watchSubDirs) {
                File[] children = file.listFiles();
                // The set is only presized from the current listing; it starts empty, and the
                // driver adds children as it finds them.
                fileList = new HashSet<File>(children == null ? 0 : children.length);
            }
        }
    }

    public String toString() {
        return file.toString();
    }
}
