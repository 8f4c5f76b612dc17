/*
 * Sends backup messages through toBytes and fromBytes and checks each field on the received copy.
 * roundTrip builds the receiving message through the class's no-argument constructor, so every
 * message type tested needs one. The tests cover manifest validation and its result, the not-ready
 * code, a restore job with one group, and a children query result with an empty set.
 */
package com.renrilin.backup.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.message.manifest.ValidateManifestMessage;
import com.renrilin.backup.message.manifest.ValidateManifestResultMessage;
import com.renrilin.backup.message.query.GetChildrenFileVersionsMessage;
import com.renrilin.backup.message.restore.StartRestoreMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.SecureRestoreJob;
import com.renrilin.crypto.MD5;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.messaging.message.Message;

import org.junit.Test;

/**
 * Backup messages go through the messaging layer's byte form and come back with their fields.
 */
public class BackupMessagesWireTest {

	/**
	 * The unchecked cast holds because the new instance has the sent message's own class.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Message> T roundTrip(T sent) throws Exception {
		T received = (T) sent.getClass().getDeclaredConstructor().newInstance();
		received.fromBytes(sent.toBytes());
		return received;
	}

	@Test
	public void validationMessagesKeepTheirFigures() throws Exception {
		MD5Value tx = new MD5Value(MD5.generateChecksum("tx"));
		MD5Value props = new MD5Value(MD5.generateChecksum("props"));
		ValidateManifestMessage v = roundTrip(new ValidateManifestMessage(tx, 41L, props, 7L, true));
		assertEquals(tx, v.getTxChecksum());
		assertEquals(41L, v.getLastBlockNum());
		assertEquals(props, v.getPropertiesChecksum());
		assertEquals(7L, v.getPathsLastModified());
		assertTrue(v.isSelectedForBackup());

		// Not every constructor flag is asserted here. The one-argument form's true comes back as
		// isCancelValidating, while the full form leaves it false.
		ValidateManifestResultMessage r = roundTrip(new ValidateManifestResultMessage(true, false, true, false, 9L, 11L, true));
		assertTrue(r.isTxValid());
		assertFalse(r.isBmfValid());
		assertFalse(r.isPathsValid());
		assertEquals(9L, r.getServerLastBlockNum());
		assertEquals(11L, r.getSyncTimestamp());
		assertTrue(r.isReplace());
		assertFalse(r.isCancelValidating());
		assertTrue(roundTrip(new ValidateManifestResultMessage(true)).isCancelValidating());

		assertEquals(BackupNotReadyCode.PAUSED, roundTrip(new BackupNotReadyMessage(BackupNotReadyCode.PAUSED))
				.getNotReadyCode());
	}

	@Test
	public void restoreJobAndQueryResultsTravel() throws Exception {
		PathSet paths = new PathSet();
		paths.addPath(new Path("/home/a/", true));
		// The restore id and the group's timestamp survive in the secure form, and after the trip
		// the group still treats /home/a/ as a top-level path by its FileId.
		RestoreJob job = new RestoreJob(7, 1L, 2L);
		job.addRestoreGroup(paths, 123L);
		StartRestoreMessage start = roundTrip(new StartRestoreMessage(new SecureRestoreJob(job)));
		SecureRestoreJob got = start.getRestoreJob();
		assertEquals(job.getRestoreId(), got.getRestoreId());
		assertEquals(123L, got.getSecureRestoreGroups().get(0).getTimestamp());
		assertTrue(got.getSecureRestoreGroups().get(0).isTopLevel(new Path("/home/a/", true).getFileId()));

		// An empty SecureFileVersionSet comes back with size 0, next to the query's root FileId.
		BackupQueryData q = new BackupQueryData(1L, 2L, FileId.ROOT_ID, 0L, false);
		GetChildrenFileVersionsMessage.Result result = roundTrip(new GetChildrenFileVersionsMessage.Result(q,
				new SecureFileVersionSet()));
		assertEquals(FileId.ROOT_ID, result.getBackupQueryData().getFileId());
		assertEquals(0, result.getFileVersionSet().size());
	}
}
