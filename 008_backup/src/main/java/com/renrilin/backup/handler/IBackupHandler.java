package com.renrilin.backup.handler;

import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreMetadata;
import com.renrilin.backup.restore.RestoreResult;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.delta.IDeltaBlocksContext;
import com.renrilin.backup.save.task.BackupDataTask;
import com.renrilin.crypto.Blowfish448;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.Control;
import com.renrilin.messaging.MessageException;

import java.io.File;
import java.io.IOException;

/**
 * This interface defines actions that will be needed by a backup handler,
 * chosen by filename pattern or by handler id. Implementations are created
 * through a no-argument constructor.
 */
public interface IBackupHandler {
	/** For those handlers that have no handler id if ever necessary */
	public static final short	NO_HANDLER_ID	= -1;

	/**
	 * Returns a short that is unique for the handler itself. Each handler
	 * implementation should have a unique id.
	 */
	short getHandlerId();

	/**
	 * Performs type-specific initialization of the backup and restore handler
	 * plugin. This is intended to set up handler's data structures based on the
	 * item's type and context.
	 */
	void init(BackupHandlerEnv env, Control facilities, SecureFileVersion secVer)
			throws IOException;

	/**
	 * Called for each restore file to set up the handler from a RestoreJob.
	 */
	void initRestoreFile(
			FileVersion fileVersion,
			RestoreJob restoreJob,
			int restoreFileIndex,
			RestoreMetadata restoreMetadata)
			throws IOException;

	/**
	 * Returns the SecureFileVersion associated with this instance, or null if no
	 * such object was passed in previously to init().
	 */
	SecureFileVersion getSecureFileVersion();

	/**
	 * Returns the FileVersion associated with this instance, or null if no such
	 * object was passed in previously to init().
	 */
	FileVersion getFileVersion();

	/**
	 * Declares no checked exceptions. The factory creates a new instance per lookup, so closing
	 * one leaves handlers from other lookups untouched.
	 */
	public void close();

	/**
	 * there may be one or more errors preventing the handler from working on this file
	 */
	boolean isDisabled();

	/**
	 * Executes the backup operation.
	 */
	VersionData executeSave(IDeltaBlocksContext deltaBlocksContext)
			throws CryptoException, IOException, MessageException;
	
	/**
	 * Processes a backup task.
	 */
	void processBackupDataTask(BackupDataTask task)
			throws IOException, CryptoException, MessageException;

	/**
	 * Returns the predefined block size of this handler.
	 */
	int getBlockSize();

	/**
	 * Returns the predefined minimum block size of this handler.
	 */
	int getMinimumBlockSize();

	/**
	 * It will be compressed if it returns true.
	 */
	boolean isCompressed();

	/**
	 * Returns true if the data is encrypted, or false if not.
	 */
	boolean isEncrypted();

	/**
	 * Returns the cipher instance needed to decrypt data entries.
	 */
	Blowfish448 getCipher();

	/**
	 * Returns the temporary output file used when restoring the version file.
	 */
	File getRestoreOutputFile();

	/**
	 * @return Returns the checksum of the version file after restore, which may be
	 *         used later to verify its contents.
	 */
	MD5Value getRestoreChecksum();

	/**
	 * Executes the restore functionality locally.
	 * 
	 * @param job The restoreJob to perform.
	 * @return The result of the restore.
	 */
	RestoreResult executeLocalRestore(RestoreJob job);
	
	/**
	 * Executes remote restore of a file version.
	 */
	void executeRemoteRestore()
			throws IOException, MessageException;

	/**
	 * Declares no checked exceptions; the outcome is reported through the returned RestoreResult.
	 */
	RestoreResult restoreBackupData(BackupData task);
}
