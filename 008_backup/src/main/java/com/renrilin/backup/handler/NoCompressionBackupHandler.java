package com.renrilin.backup.handler;

/**
 * For data that does not shrink (already compressed media and archives): blocks are only
 * encrypted. Special data such as metadata is still compressed.
 */
public class NoCompressionBackupHandler extends BackupHandler {
	public static final short HANDLER_ID = 5;

	@Override
	public short getHandlerId() {
		return HANDLER_ID;
	}

	@Override
	public boolean isCompressed() {
		return false;
	}
}
