package com.renrilin.messaging.security;

import com.renrilin.messaging.message.Message;

/**
 * Carries one end's Diffie-Hellman public key. The shared key is worked out as soon as the message
 * is read, so that secure messages read right after it can already be decrypted.
 */
public class DHKeyMessage extends Message {
	private static final long serialVersionUID = -4527187764219962337L;

	private byte[] publicKey;

	public DHKeyMessage() {
	}

	public DHKeyMessage(byte[] publicKey) {
		this.publicKey = publicKey;
	}

	public byte[] getPublicKey() {
		return publicKey;
	}

	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}

	@Override
	public byte[] toBytes() {
		return publicKey;
	}

	@Override
	public void fromBytes(byte[] bytes) {
		this.publicKey = bytes;
		DHBlowfishProvider.agree(getSession(), bytes);
	}

	@Override
	public int length() {
		return publicKey == null ? 0 : publicKey.length;
	}
}
