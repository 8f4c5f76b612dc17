package com.renrilin.backup.message.manifest;

import com.renrilin.backup.manifest.SecureBackupFilePaths;
import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.messaging.message.Message;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A batch of the encrypted paths of a related source; done marks the last batch.
 */
public class RelatedPathsDataMessage extends Message implements IBackupTargetMessage {
	private static final long serialVersionUID = 1755751508093095292L;

	private ArrayList<SecureBackupFilePaths.BackupFilePathData> data;
	private boolean done;
	private long sourceId;

	public RelatedPathsDataMessage() {
	}

	public RelatedPathsDataMessage(Collection<SecureBackupFilePaths.BackupFilePathData> data, boolean done, long sourceId) {
		// copied: the sender clears and refills its batch after sending
		this.data = new ArrayList<SecureBackupFilePaths.BackupFilePathData>(data);
		this.done = done;
		this.sourceId = sourceId;
	}

	public Collection<SecureBackupFilePaths.BackupFilePathData> getData() {
		return data;
	}

	public boolean isDone() {
		return done;
	}

	public long getSourceId() {
		return sourceId;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + "data=" + data + ", " + "done=" + done + ", " + "sourceId=" + sourceId + "]";
	}
}
