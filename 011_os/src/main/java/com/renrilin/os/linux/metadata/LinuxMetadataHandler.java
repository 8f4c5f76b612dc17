/*
 * Captures and restores POSIX ownership and mode for Linux files. getMetadata copies lstat's uid,
 * gid and mode into LinuxMetadataV1, so for a symlink it records the link itself. applyMetadata
 * picks a branch by metadata class: Linux metadata is applied with lchown and, for non-links,
 * chmod; Mac metadata only has its Finder info written through MacMetadataHandler; anything else
 * is logged.
 */
package com.renrilin.os.linux.metadata;

import com.renrilin.os.mac.metadata.MacMetadataHandler;
import com.renrilin.os.mac.metadata.MacMetadataV1;
import com.renrilin.os.metadata.AMetadata;
import com.renrilin.os.metadata.IMetadataHandler;
import com.renrilin.os.metadata.ResourceFile;
import com.renrilin.os.posix.PosixFileCommands;

import java.io.File;
import java.util.logging.Logger;

import jtux.UFile;

public class LinuxMetadataHandler implements IMetadataHandler
{
    private static final Logger log = Logger.getLogger(LinuxMetadataHandler.class.getName());

	/**
	 * Returns null rather than an empty array, so callers must handle null.
	 */
	public ResourceFile[] getResourceFiles( File file ) { return null; }

    public AMetadata getMetadata(File file) throws Exception  {
        LinuxMetadataV1 meta = new LinuxMetadataV1();

        UFile.s_stat stat = PosixFileCommands.lstat(file);
		// A null stat result yields null metadata instead of an exception.
		if (stat == null) {
			return null;
		}

        // set metadata attributes
        meta.setUid( stat.st_uid );
        meta.setGid( stat.st_gid );
        meta.setMode( stat.st_mode );
        return meta;
    }

    public boolean applyMetadata(File file, byte fileType, AMetadata metadata, boolean originalLocation) throws Exception   {
        boolean applied = false;
        if (metadata instanceof LinuxMetadataV1) {
            applied = true;
            LinuxMetadataV1 linuxMetadata = (LinuxMetadataV1) metadata;
            PosixFileCommands.lchown( file, linuxMetadata.getUid(), linuxMetadata.getGid() );
            // Linux cannot change a symlink's own mode, and chmod would follow the link.
            if ((linuxMetadata.getMode() & 0170000) != 0120000) {
                PosixFileCommands.chmod( file, linuxMetadata.getMode() );
            }
        } else if (metadata instanceof MacMetadataV1) {
            // assumes linux is restoring metadata originally from a mac.
            // we don't want to override the uid,gid,mode with the mac metadata.
            MacMetadataV1 macMetadata = (MacMetadataV1)metadata;
            MacMetadataHandler.addFinderInfoToAppleDouble(file, macMetadata);
        } else {
            log.finer("Unsupported metadata type for file=" + file + ", metadata=" + metadata);
        }
        // Only the Linux branch sets true; the Mac and unsupported branches both return false.
        return applied;
    }
}
