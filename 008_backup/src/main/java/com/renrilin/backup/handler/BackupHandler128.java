package com.renrilin.backup.handler;

import com.renrilin.crypto.Blowfish448;

/**
 * The default handler for installations without the realtime licence: the same blocks, encrypted
 * with the 128 bit cipher. Its own id keeps its blocks apart from the 448 bit handler's.
 */
public class BackupHandler128 extends BackupHandler {
	public static final short HANDLER_ID = 0;

	@Override
	public short getHandlerId() {
		return HANDLER_ID;
	}

	@Override
	public Blowfish448 getCipher() {
		return env.getCipher128();
	}
}
