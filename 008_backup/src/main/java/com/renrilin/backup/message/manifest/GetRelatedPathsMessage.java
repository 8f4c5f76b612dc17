/*
 * Names, by its sourceId, the related source whose paths are asked for, in a message of the
 * IBackupSourceMessage kind.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.messaging.message.Message;

/**
 * Asks for the (encrypted) paths of a related source, to search them.
 */
public class GetRelatedPathsMessage extends Message implements IBackupSourceMessage {
	private static final long serialVersionUID = 2358268848373268370L;

	private long sourceId;

	/**
	 * Leaves sourceId at 0, which getSourceId then returns.
	 */
	public GetRelatedPathsMessage() {
	}

	public GetRelatedPathsMessage(long sourceId) {
		this.sourceId = sourceId;
	}

	public long getSourceId() {
		return sourceId;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + "sourceId=" + sourceId + "]";
	}
}
