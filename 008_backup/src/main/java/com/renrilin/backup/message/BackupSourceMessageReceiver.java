/*
 * Dispatches messages arriving from a backup target to the BackupSource that owns the archive,
 * with one receiveMessage overload per message type. Each command overload unpacks the message's
 * fields, makes a single source call and sends nothing back. The four query overloads compute the
 * answer, wrap it in the query's Result together with the original query data, and send it back
 * through source.sendMessage. Any Throwable along the way goes to source.logAndClose instead of
 * escaping to the caller.
 */
package com.renrilin.backup.message;

import com.renrilin.backup.BackupSource;
import com.renrilin.backup.message.backup.BackupCompletedMessage;
import com.renrilin.backup.message.backup.BackupStartedMessage;
import com.renrilin.backup.message.backup.BackupStoppedMessage;
import com.renrilin.backup.message.backup.BackupUsageStatsMessage;
import com.renrilin.backup.message.backup.DeleteBackupFileMessage;
import com.renrilin.backup.message.backup.RemoveBackupFileMessage;
import com.renrilin.backup.message.backup.SaveBackupDataMessage;
import com.renrilin.backup.message.backup.SaveBackupFileMessage;
import com.renrilin.backup.message.backup.UpdateMetadataMessage;
import com.renrilin.backup.message.manifest.ClearManifestMessage;
import com.renrilin.backup.message.manifest.GetRelatedPathsMessage;
import com.renrilin.backup.message.manifest.MaintainArchiveMessage;
import com.renrilin.backup.message.manifest.MigrateManifestMessage;
import com.renrilin.backup.message.manifest.ValidateManifestMessage;
import com.renrilin.backup.message.query.GetAllVersionsMessage;
import com.renrilin.backup.message.query.GetChildrenFileVersionsMessage;
import com.renrilin.backup.message.query.GetFileContentsMessage;
import com.renrilin.backup.message.query.SearchFileVersionsMessage;
import com.renrilin.backup.message.restore.StartRestoreMessage;
import com.renrilin.backup.message.restore.StopRestoreMessage;
import com.renrilin.messaging.IMessageReceiverProxyTarget;

/**
 * Hands the messages a backup target sends to the BackupSource that keeps its archive. Queries are
 * answered on the same session; a failed query closes it.
 */
public class BackupSourceMessageReceiver implements IMessageReceiverProxyTarget {

	/**
	 * The only state; every overload delegates to it.
	 */
	private final BackupSource source;

	public BackupSourceMessageReceiver(BackupSource source) {
		this.source = source;
	}

	public void receiveMessage(BackupReadyCheckMessage msg) {
		// Passes on the readiness code the target believes holds, where null means ready.
		source.checkBackupReadiness(msg.getNotReadyCode());
	}

	public void receiveMessage(ValidateManifestMessage msg) {
		// Hands over every field the target reported about its manifest, in the order
		// validateManifest takes them.
		source.validateManifest(msg.getTxChecksum(), msg.getLastBlockNum(), msg.getPropertiesChecksum(),
				msg.getPathsLastModified(), msg.isSelectedForBackup());
	}

	public void receiveMessage(ClearManifestMessage msg) {
		source.clearManifest();
	}

	public void receiveMessage(MaintainArchiveMessage msg) {
		source.maintainArchive(msg.isRequired());
	}

	public void receiveMessage(MigrateManifestMessage msg) {
		source.migrateManifest();
	}

	public void receiveMessage(GetRelatedPathsMessage msg) {
		source.sendRelatedPaths(msg.getSourceId());
	}

	public void receiveMessage(BackupUsageStatsMessage msg) {
		source.setBackupUsageStats(msg.getBackupUsageStats());
	}

	public void receiveMessage(BackupStartedMessage msg) {
		source.backupStarted();
	}

	public void receiveMessage(BackupStoppedMessage msg) {
		source.backupStopped(msg.getStopReasonCode());
	}

	public void receiveMessage(BackupCompletedMessage msg) {
		source.backupCompleted();
	}

	public void receiveMessage(SaveBackupDataMessage msg) {
		source.saveBackupData(msg.getBackupData());
	}

	public void receiveMessage(SaveBackupFileMessage msg) {
		source.saveBackupFile(msg.getFileVersion(), msg.getVersionData());
	}

	public void receiveMessage(UpdateMetadataMessage msg) {
		source.updateMetadata(msg.getFileId(), msg.getMetadataBlockNumber(), msg.getSourceLastModified());
	}

	public void receiveMessage(DeleteBackupFileMessage msg) {
		source.deleteBackupFile(msg.getFileVersion());
	}

	public void receiveMessage(RemoveBackupFileMessage msg) {
		// Removal is named by file id and timestamp rather than by a whole file version.
		source.removeBackupFile(msg.getFileId(), msg.getTimestamp());
	}

	public void receiveMessage(StartRestoreMessage msg) {
		source.startRemoteRestore(msg.getRestoreJob());
	}

	public void receiveMessage(StopRestoreMessage msg) {
		source.stopRemoteRestore();
	}

	public void receiveMessage(GetChildrenFileVersionsMessage msg) {
		try {
			// The answer is computed inside the try, so a failure during the lookup and a failure
			// while sending are handled the same way. Echoing the query data pairs the answer with
			// its request.
			source.sendMessage(new GetChildrenFileVersionsMessage.Result(msg.getBackupQueryData(),
					source.getChildrenFileVersions(msg.getBackupQueryData())));
		} catch (Throwable e) {
			// Because Throwable is caught, even errors end in logAndClose, and no Result is sent
			// for this query.
			source.logAndClose("Exception answering " + msg, e);
		}
	}

	public void receiveMessage(GetAllVersionsMessage msg) {
		try {
			source.sendMessage(new GetAllVersionsMessage.Result(msg.getBackupQueryData(),
					source.getAllVersions(msg.getBackupQueryData())));
		} catch (Throwable e) {
			source.logAndClose("Exception answering " + msg, e);
		}
	}

	public void receiveMessage(GetFileContentsMessage msg) {
		try {
			source.sendMessage(new GetFileContentsMessage.Result(msg.getBackupQueryData(),
					source.getFileContents(msg.getBackupQueryData())));
		} catch (Throwable e) {
			source.logAndClose("Exception answering " + msg, e);
		}
	}

	public void receiveMessage(SearchFileVersionsMessage msg) {
		try {
			// Looks up the closest version of each listed file id in one answer.
			source.sendMessage(new SearchFileVersionsMessage.Result(msg.getBackupQueryData(),
					source.getClosestFileVersionForAll(msg.getBackupQueryData(), msg.getFileIds())));
		} catch (Throwable e) {
			source.logAndClose("Exception answering " + msg, e);
		}
	}

	@Override
	public String toString() {
		// Identifies the receiver by the source's id pair.
		return "BackupSourceMessageReceiver[" + source.getIdPair() + "]";
	}
}
