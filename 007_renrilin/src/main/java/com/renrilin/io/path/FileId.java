/*
 * Identifies files by the MD5 checksum of their safe path, held as a 16-byte MD5Value. An id comes
 * either from a File, through FileUtility.getSafePath, or straight from a safe-path string.
 * getParentFileId hashes the parent the same way and falls back to ROOT_ID when there is no
 * parent. Fixed ids are kept as constants, and the static test routines hash known paths and then
 * compare or print the results.
 */
package com.renrilin.io.path;

import com.renrilin.crypto.MD5;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.FileUtility;

import java.io.File;
import java.util.logging.Logger;

public class FileId extends MD5Value {
    static final long serialVersionUID = -1334523491215676475L;
    
    private static final Logger log = Logger.getLogger(FileId.class.getName());
    
    public final static FileId ROOT_ID = new FileId(new byte[16]);
    public final static FileId NULL_ID = new FileId(MD5Value.NULL);
    public final static FileId SLASH_ID = new FileId(fromHex("885bf69dc0168f3624435346d7bf4836"));
    @Deprecated
    public final static FileId SLASH_ID_LEGACY = new FileId(fromHex("6666cd76f96956469e7be39d750cc7d9"));
    public final static FileId VOLUMES_ID = new FileId(fromHex("6418561e483fec63fe1c707b3fa792ff"));
    @Deprecated
    public final static FileId VOLUMES_ID_LEGACY = new FileId(fromHex("4eff96660cf73ed15d088ab12a9b12a3"));

    public FileId(byte[] array) {
        super(array);
    }

    public FileId(MD5Value value) {
        super(value.array());
    }
    
    public static final FileId newFileId(byte[] bytes) {
        // Passes null through, so absent bytes give a null id rather than an exception.
        return bytes != null ? new FileId(bytes) : null;
    }
    
    /**
     * Returns a FileId corresponding to the file
     * 
     * NOTE: We always use a safe path for file id.
     */
    public final static FileId getFileId(File file) {
        return getFileId(FileUtility.getSafePath(file));
    }
    
    
    /**
     * Returns a FileId corresponding to the safe path
     */
    public final static FileId getFileId(String safePath) {
        // Hashes the char array form of the path; getFileIdLegacy uses the String overload of
        // MD5.generateChecksum instead.
        return new FileId(MD5.generateChecksum(safePath.toCharArray()));
    }

    /**
     * Returns a FileId corresponding to the safe path.
     * 
     * DO NOT USE UNLESS YOU HAVE A LEGACY PATH!
     */
    @Deprecated
    public final static FileId getFileIdLegacy(String safePath) {
        return new FileId(MD5.generateChecksum(safePath));
    }
    
    /**
     * Returns the FileId of the parent
     */
    public final static FileId getParentFileId(File file) {
        FileId parentFileId = null;
    
        File parent = file.getParentFile();
        // getParentFile returns null for "/" and for a bare relative name such as "a.txt", and
        // both map to ROOT_ID.
        if (parent == null) {
            log.finer("No parent file...using root id - file=" + file);
            parentFileId = FileId.ROOT_ID;
        } else {
            // Goes through getFileId(File), so the parent is hashed by its safe path like any
            // other file.
            parentFileId = getFileId(parent);
        }
        
        return parentFileId;
    }
    
    public static void main(String[] args) {
        testConstistencyAcrossPlatforms();
    }
    
    final static void oldVsNew() {
        // Prints the String and char-array checksums of "/" side by side.
        final String path = "/";
        System.out.println("OLD: " + new FileId(MD5.generateChecksum(path)));
        System.out.println("NEW: " + new FileId(MD5.generateChecksum(path.toCharArray())));
    }
    
    final static void testConstistencyAcrossPlatforms() {
        // Throws on the first mismatch, so later paths are left unchecked; the last two paths
        // cover characters beyond plain ASCII.
        confirm("/", "885bf69dc0168f3624435346d7bf4836");//ROOT
        confirm("/Users/testuser", "1228fd698d9dff4e74e78987d8abb71a");
        confirm("C:/", "10ac80587a05a2d4d9e37892ca3dc445");//ROOT
        confirm("C:/Program Files", "d13e79657edfae93bb3423640f9b88b4");
        confirm("D:/", "2265de4436a5dd0b5cbe9394c648bd52");//ROOT
        confirm("D:/\u00aeasdf\u2014asdf\u00a5", "7b257b8a93e22aad4d8c6bef91cbac1e");
        confirm("D:/\u1844\u1886", "8e24b3952df67d9c72370f5a9b61033b");
    }
    
    private final static void confirm(String path, String expected) {
        final FileId fileId = getFileId(path);
        // Compares FileId values built from the expected hex, so the check is on the bytes, not on
        // the printed form.
        final boolean equals = fileId.equals(new FileId(fromHex(expected)));
        if (!equals) {
            throw new RuntimeException("Failed! "+ path +", fileId="+ fileId +", expected="+ expected);
        } else {
            System.out.println("Confirmed " + path + " as " + fileId);
        }
    }
    
    static void setup() {
        // Prints the current id of each path that testConstistencyAcrossPlatforms checks, in the
        // form "path = id".
        make("/");
        make("/Users/testuser");
        make("C:/");
        make("C:/Program Files");
        make("D:/");
        make("D:/\u00aeasdf\u2014asdf\u00a5");
        make("D:/\u1844\u1886");
    }
    
    private static void make(String path) {
        final FileId fileId = getFileId(path);
        System.out.println(path +" = "+ fileId);
    }
}
