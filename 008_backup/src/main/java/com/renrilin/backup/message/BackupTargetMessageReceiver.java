/*
 * Dispatches messages arriving from a backup source to the BackupTarget, with one receiveMessage
 * overload per message type. Status, restore and maintenance messages become single target calls
 * that carry the message's fields. Query Results are republished as events through
 * target.sendEvent, each keeping the query data that came back with it. The children and search
 * results are first converted with toFileVersionSet using the target's getCipher128(), while the
 * all-versions and file-contents results pass through as received.
 */
package com.renrilin.backup.message;

import com.renrilin.backup.BackupTarget;
import com.renrilin.backup.event.query.AllVersionsEvent;
import com.renrilin.backup.event.query.ChildrenFileVersionsEvent;
import com.renrilin.backup.event.query.FileContentsEvent;
import com.renrilin.backup.event.query.SearchFileVersionsEvent;
import com.renrilin.backup.message.backup.BackupTargetStatsMessage;
import com.renrilin.backup.message.manifest.ArchiveMaintenanceMessage;
import com.renrilin.backup.message.manifest.ClearManifestResultMessage;
import com.renrilin.backup.message.manifest.OutOfSpaceMessage;
import com.renrilin.backup.message.manifest.RelatedPathsDataMessage;
import com.renrilin.backup.message.manifest.ValidateManifestResultMessage;
import com.renrilin.backup.message.query.GetAllVersionsMessage;
import com.renrilin.backup.message.query.GetChildrenFileVersionsMessage;
import com.renrilin.backup.message.query.GetFileContentsMessage;
import com.renrilin.backup.message.query.SearchFileVersionsMessage;
import com.renrilin.backup.message.restore.FileRestoreFailedMessage;
import com.renrilin.backup.message.restore.FileRestoreStartedMessage;
import com.renrilin.backup.message.restore.RestoreBackupDataMessage;
import com.renrilin.backup.message.restore.RestoreNotReadyMessage;
import com.renrilin.backup.message.restore.RestoreStartedMessage;
import com.renrilin.backup.message.restore.RestoreStoppedMessage;
import com.renrilin.messaging.IMessageReceiverProxyTarget;

/**
 * Hands the messages a backup source sends to the BackupTarget it serves. Query answers are
 * decrypted with the target's key and published as query events.
 */
public class BackupTargetMessageReceiver implements IMessageReceiverProxyTarget {

	/**
	 * The only state; every overload delegates to it.
	 */
	private final BackupTarget target;

	public BackupTargetMessageReceiver(BackupTarget target) {
		this.target = target;
	}

	public void receiveMessage(BackupReadyMessage msg) {
		target.backupReady(msg.getNotReadyCode());
	}

	public void receiveMessage(BackupNotReadyMessage msg) {
		target.backupNotReady(msg.getNotReadyCode());
	}

	public void receiveMessage(ValidateManifestResultMessage msg) {
		// Passes the four validity flags, then the source's last block number, sync timestamp and
		// the replace and cancel flags, in the order validateManifestResult takes them.
		target.validateManifestResult(msg.isTxValid(), msg.isBmfValid(), msg.isPropsValid(), msg.isPathsValid(),
				msg.getServerLastBlockNum(), msg.getSyncTimestamp(), msg.isReplace(), msg.isCancelValidating());
	}

	public void receiveMessage(ClearManifestResultMessage msg) {
		target.clearManifestResult(msg.isOk());
	}

	public void receiveMessage(ArchiveMaintenanceMessage msg) {
		target.setArchiveMaintenanceStats(msg.getStats());
	}

	public void receiveMessage(OutOfSpaceMessage msg) {
		target.setOutOfSpace(msg.getOutOfSpaceStats());
	}

	public void receiveMessage(BackupTargetStatsMessage msg) {
		target.setRemoteBackupStats(msg.getBackupStats());
	}

	public void receiveMessage(RelatedPathsDataMessage msg) {
		// Each piece of data is passed on with its done flag unchanged.
		target.buildRelatedPathsFile(msg.getSourceId(), msg.getData(), msg.isDone());
	}

	public void receiveMessage(RestoreStartedMessage msg) {
		target.restoreStarted();
	}

	public void receiveMessage(RestoreStoppedMessage msg) {
		target.restoreStopped(msg.isCompleted());
	}

	public void receiveMessage(RestoreNotReadyMessage msg) {
		target.restoreNotReady();
	}

	public void receiveMessage(FileRestoreStartedMessage msg) {
		// Gives the target the file version, handler id, block count and restore metadata for the
		// file being restored.
		target.fileRestoreStarted(msg.getFileVersion(), msg.getHandlerId(), msg.getNumBlocks(), msg.getRestoreMetadata());
	}

	public void receiveMessage(RestoreBackupDataMessage msg) {
		target.restoreBackupData(msg.getBackupData());
	}

	public void receiveMessage(FileRestoreFailedMessage msg) {
		target.fileRestoreFailed(msg.getFileVersion());
	}

	public void receiveMessage(GetChildrenFileVersionsMessage.Result msg) {
		// The version set is converted with getCipher128() before the event is built, unlike the
		// all-versions result below.
		target.sendEvent(new ChildrenFileVersionsEvent(target, msg.getBackupQueryData(),
				msg.getFileVersionSet().toFileVersionSet(target.getCipher128())));
	}

	public void receiveMessage(GetAllVersionsMessage.Result msg) {
		// The version set is passed through without conversion.
		target.sendEvent(new AllVersionsEvent(target, msg.getBackupQueryData(), msg.getVersionSet()));
	}

	public void receiveMessage(GetFileContentsMessage.Result msg) {
		target.sendEvent(new FileContentsEvent(target, msg.getBackupQueryData(), msg.getFileContents()));
	}

	public void receiveMessage(SearchFileVersionsMessage.Result msg) {
		// Converted the same way as the children result, since the answer is also a file version
		// set.
		target.sendEvent(new SearchFileVersionsEvent(target, msg.getBackupQueryData(),
				msg.getFileVersionSet().toFileVersionSet(target.getCipher128())));
	}

	@Override
	public String toString() {
		return "BackupTargetMessageReceiver[" + target.getIdPair() + "]";
	}
}
