/*
 * Bridges the generic metadata interface to Mac file catalog data. Reading turns the FileManager
 * catalog info of a file into a MacMetadataV1. Applying converts a MacMetadataV1 back, then writes
 * ownership followed by the remaining catalog info. Resource forks are exposed as resource files,
 * and Finder info can be written into an AppleDouble file as a separate step.
 */
package com.renrilin.os.mac.metadata;

import com.renrilin.os.mac.appledouble.AppleDouble;
import com.renrilin.os.mac.io.FileManager;
import com.renrilin.os.metadata.AMetadata;
import com.renrilin.os.metadata.IMetadataHandler;
import com.renrilin.os.metadata.ResourceFile;
import com.renrilin.os.posix.PosixFileCommands;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

public class MacMetadataHandler implements IMetadataHandler {

    private static final Logger log = Logger.getLogger(MacMetadataHandler.class.getName());

    /**
     * Returns null, not an empty array, for directories and for files whose resource fork length
     * is 0. Otherwise it returns a one-element array holding the fork.
     */
    public ResourceFile[] getResourceFiles(File file) {
        ResourceFile[] metadataFiles = null;

        if (!file.isDirectory()) {
            ResourceForkFile resourceForkFile = ResourceForkFile.getInstance(file);
            if (resourceForkFile.length() > 0) {
                metadataFiles = new ResourceFile[] { resourceForkFile };
            }
        }

        return metadataFiles;
    }

    /**
     * Returns null when FileManager gives no catalog info. Conversion failures surface as the
     * wrapped exception thrown by fromFSCatalogInfo.
     */
    public AMetadata getMetadata(File file) throws Exception {
        FileManager fm = FileManager.getInstance();
        FileManager.FSCatalogInfo info = fm.getCatalogInfo(file);

        if (info != null) {
            MacMetadataV1 meta = MacMetadataV1.fromFSCatalogInfo(info);
            return meta;
        }

        return null;
    }

    /**
     * Returns true for any MacMetadataV1 that is not skipped as an absolute symbolic link, even
     * when the mode is 0 and nothing is written. Any other metadata type returns false.
     */
    public boolean applyMetadata(File file, byte fileType, AMetadata metadata, boolean originalLocation) throws Exception {
        boolean applied = false;

        if (metadata instanceof MacMetadataV1) {

            // file type 4 is a symbolic link
            if (fileType == 4) {
                try {
                    String linkContents = PosixFileCommands.readlink(file);
                    // links pointing to an absolute path are left alone
                    if ((linkContents.length() > 0) && (linkContents.charAt(0) == '/')) {
                        return false;
                    }
                } catch (Throwable e) {
                    // ignore everything, just fall through...
                }
            }

            applied = true;
            MacMetadataV1 macMetadata = (MacMetadataV1) metadata;
            // A mode of 0 or below skips both the ownership write and the catalog write.
            if (macMetadata.getMode() > 0) {
                FileManager fm = FileManager.getInstance();
                FileManager.FSCatalogInfo info = MacMetadataV1.toFSCatalogInfo(macMetadata);
                fm.setCatalogInfoOwnership(file, info);
                fm.setCatalogInfo(file, info);
            } else {
                log.fine("Permission mode is 0, not setting for " + file);
            }
        } else {
            log.finer("Unsupported metadata type for file=" + file + ", metadata=" + metadata);
        }

        return applied;
    }

    public static void addFinderInfoToAppleDouble(File file, MacMetadataV1 macMetadata)
        throws Exception {
        // toFinderInfo fills only the first 10 bytes, so the other 22 bytes of this freshly
        // allocated buffer stay zero.
        ByteBuffer buf = ByteBuffer.allocate(32);
        macMetadata.toFinderInfo(buf);
        // entry id 9 is the Finder info entry
        AppleDouble.addEntry(file, 9, buf.array());
    }

}
