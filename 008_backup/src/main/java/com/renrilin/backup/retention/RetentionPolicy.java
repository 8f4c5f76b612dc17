package com.renrilin.backup.retention;

import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.VersionData;

import java.io.Serializable;
import java.util.Collection;

/**
 * Which versions an archive keeps: archive maintenance (reduce) removes the rest. Sent with the
 * backup paths to the side holding the archive, so it must be serializable.
 */
public abstract class RetentionPolicy implements Serializable {
	private static final long serialVersionUID = 2473002216632689407L;

	/**
	 * Whether a file whose last version is a delete is to be removed from the archive now.
	 */
	public abstract boolean shouldRemovedDeletedFile(SecureFileVersion fileVersion);

	/**
	 * The versions of the file's history to remove; never its last version.
	 */
	public abstract Collection<VersionData> getVersionsToRemove(FileHistory fileHistory);
}
