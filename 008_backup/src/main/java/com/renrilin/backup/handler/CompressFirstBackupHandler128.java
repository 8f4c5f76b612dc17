package com.renrilin.backup.handler;

/**
 * The 128 bit handler under the id that archives written by the compress-then-encrypt block layout
 * carry. Its own id means its blocks are reused only by files saved with this handler.
 */
public class CompressFirstBackupHandler128 extends BackupHandler128 {
	public static final short HANDLER_ID = 2;

	@Override
	public short getHandlerId() {
		return HANDLER_ID;
	}
}
