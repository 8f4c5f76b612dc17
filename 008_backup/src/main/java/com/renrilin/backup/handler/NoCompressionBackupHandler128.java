/*
 * Acts as the no-compression handler under handler id 1, taking its cipher from the environment's
 * 128 bit cipher.
 */
package com.renrilin.backup.handler;

import com.renrilin.crypto.Blowfish448;

/**
 * NoCompressionBackupHandler with the 128 bit cipher.
 */
public class NoCompressionBackupHandler128 extends NoCompressionBackupHandler {
	public static final short HANDLER_ID = 1;

	@Override
	public short getHandlerId() {
		return HANDLER_ID;
	}

	@Override
	public Blowfish448 getCipher() {
		return env.getCipher128();
	}
}
