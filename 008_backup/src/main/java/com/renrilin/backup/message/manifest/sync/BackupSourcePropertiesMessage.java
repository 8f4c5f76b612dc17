package com.renrilin.backup.message.manifest.sync;

import com.renrilin.backup.identity.BackupSourceIdentityProperties;

/**
 * Sent by the backing up side during a sync when the archive's copy of its identity properties
 * (owner, organization, data key) differs from its own; the archive keeps them in its server
 * properties.
 */
public final class BackupSourcePropertiesMessage extends ABackupSyncMessage implements IBackupSourceSyncMessage {
	private static final long serialVersionUID = -2006519431961524874L;

	/** Index 0 is the sync timestamp; these follow the constructor's array. */
	private static final int PROPERTIES_INDEX = 1;

	public BackupSourcePropertiesMessage() {
		super();
	}

	public BackupSourcePropertiesMessage(long syncTimestamp, BackupSourceIdentityProperties properties) {
		super(new Object[] { Long.valueOf(syncTimestamp), properties });
	}

	public BackupSourceIdentityProperties getProperties() {
		return (BackupSourceIdentityProperties) super.get(PROPERTIES_INDEX);
	}

	public long getRemoteId() {
		return serialVersionUID;
	}
}
