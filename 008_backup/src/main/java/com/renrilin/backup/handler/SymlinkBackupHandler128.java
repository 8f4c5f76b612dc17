/*
 * Acts as the symbolic link handler under handler id 3, taking its cipher from the environment's
 * 128 bit cipher.
 */
package com.renrilin.backup.handler;

import com.renrilin.crypto.Blowfish448;

/**
 * SymlinkBackupHandler with the 128 bit cipher.
 */
public class SymlinkBackupHandler128 extends SymlinkBackupHandler {
	public static final short HANDLER_ID = 3;

	@Override
	public short getHandlerId() {
		return HANDLER_ID;
	}

	@Override
	public Blowfish448 getCipher() {
		return env.getCipher128();
	}
}
