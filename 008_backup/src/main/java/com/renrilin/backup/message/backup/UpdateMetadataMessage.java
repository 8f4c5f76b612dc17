/*
 * Carries only what is needed when a file's metadata changes: the FileId, the number of the new
 * metadata block and the source's last-modified time, in one message of the IBackupSourceMessage
 * kind.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.io.path.FileId;
import com.renrilin.messaging.message.Message;

/**
 * Only a file's metadata changed: points its last version at a new metadata block.
 */
public class UpdateMetadataMessage extends Message implements IBackupSourceMessage {
	private static final long serialVersionUID = 988549719202978404L;

	private FileId fileId;
	/**
	 * Holds only the number of the metadata block; the block's bytes are not part of this message.
	 */
	private long metadataBlockNumber;
	/**
	 * Last-modified time of the file on the source, kept as given without checks.
	 */
	private long sourceLastModified;

	public UpdateMetadataMessage() {
	}

	public UpdateMetadataMessage(FileId fileId, long metadataBlockNumber, long sourceLastModified) {
		this.fileId = fileId;
		this.metadataBlockNumber = metadataBlockNumber;
		this.sourceLastModified = sourceLastModified;
	}

	public FileId getFileId() {
		return fileId;
	}

	public long getMetadataBlockNumber() {
		return metadataBlockNumber;
	}

	public long getSourceLastModified() {
		return sourceLastModified;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + "fileId=" + fileId + ", " + "metadataBlockNumber=" + metadataBlockNumber + ", " + "sourceLastModified=" + sourceLastModified + "]";
	}
}
