package com.renrilin.backup.message.manifest.sync;

import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.io.path.SecurePathSet;

/**
 * Sent by the backing up side during a sync when the archive lacks its current backup paths or
 * retention policy: the paths (in their secure form), the policy and when the paths last changed.
 * Archive maintenance reduces the archive by them.
 */
public final class BackupPathsMessage extends ABackupSyncMessage implements IBackupSourceSyncMessage {
	private static final long serialVersionUID = 8817216020937705305L;

	/** Index 0 is the sync timestamp; these follow the constructor's array. */
	private static final int PATHS_INDEX = 1;
	private static final int POLICY_INDEX = 2;
	private static final int LAST_MODIFIED_INDEX = 3;

	public BackupPathsMessage() {
		super();
	}

	public BackupPathsMessage(long syncTimestamp, SecurePathSet pathSet, RetentionPolicy retentionPolicy,
			long pathsLastModified) {
		super(new Object[] { Long.valueOf(syncTimestamp), pathSet, retentionPolicy, Long.valueOf(pathsLastModified) });
	}

	public SecurePathSet getPathSet() {
		return (SecurePathSet) super.get(PATHS_INDEX);
	}

	public RetentionPolicy getRetentionPolicy() {
		return (RetentionPolicy) super.get(POLICY_INDEX);
	}

	public long getPathsLastModified() {
		return ((Long) super.get(LAST_MODIFIED_INDEX)).longValue();
	}

	public long getRemoteId() {
		return serialVersionUID;
	}
}
