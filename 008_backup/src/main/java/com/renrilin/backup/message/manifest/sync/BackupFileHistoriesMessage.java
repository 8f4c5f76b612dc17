/*
 * Carries one batch of backup file histories in a sync exchange, as an Object array handed to the
 * superclass: sync timestamp, the histories as raw byte arrays, an entry number, a saved-file
 * count and a done flag. Each getter reads its slot by index and unboxes it.
 */
package com.renrilin.backup.message.manifest.sync;

import com.renrilin.utils.LangUtils;

import java.util.Collection;

public final class BackupFileHistoriesMessage extends ABackupSyncMessage implements IBackupTargetSyncMessage {
	private static final long serialVersionUID = 6354643440093009785L;

	/**
	 * Slot indexes into that array; slot 0 holds the timestamp, and these must match the order the
	 * constructor builds.
	 */
	private static int BFH_INDEX = 1;
	private static int ENTRY_NUM_INDEX = 2;
	private static int NUM_FILES_INDEX = 3;
	private static int DONE_INDEX = 4;

	public BackupFileHistoriesMessage() {
		super();
	}

	public BackupFileHistoriesMessage(long syncTimestamp, Collection<byte[]> backupFileHistories, int entryNumber, int numSavedFiles,
			boolean done) {
		super(new Object[] {
			new Long(syncTimestamp),
			backupFileHistories,
			new Integer(entryNumber),
			new Integer(numSavedFiles),
			new Boolean(done) });
	}

	@SuppressWarnings("unchecked")
	public Collection<byte[]> getBackupFileHistories() {
		return (Collection<byte[]>) super.get(BFH_INDEX);
	}

	public int getEntryNumber() {
		return ((Integer) super.get(ENTRY_NUM_INDEX)).intValue();
	}

	public int getNumSavedFiles() {
		return ((Integer) super.get(NUM_FILES_INDEX)).intValue();
	}

	public boolean isDone() {
		return ((Boolean) super.get(DONE_INDEX)).booleanValue();
	}

	public long getRemoteId() {
		return serialVersionUID;
	}

	@Override
	public String toString() {
		return LangUtils.getClassShortName(getClass()) + "@" + hashCode();
	}
}
