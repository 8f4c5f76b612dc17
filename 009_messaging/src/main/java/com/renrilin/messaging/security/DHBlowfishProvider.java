/*
 * Each session first gets a 2048-bit DH key pair and a KeyReceiver for DHKeyMessage. When the
 * connection is up, it sends its public key. Reading the remote key calls agree, which stores the
 * derived Blowfish key on the session and drops the pair; KeyReceiver then reports the session
 * ready. Shared state lives only in session properties, so encrypt and decrypt fail with
 * MessageException until agree has run for that session.
 */
package com.renrilin.messaging.security;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageReceiver;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each session agrees a key by Diffie-Hellman: both ends send their public key when the connection
 * is up, and the SHA-256 of the shared secret gives a 128-bit Blowfish key. Secure messages are
 * then sent as a random 8-byte IV followed by the Blowfish/CBC ciphertext.
 */
public class DHBlowfishProvider implements ISecurityProvider {
	private static final Logger log = Logger.getLogger(DHBlowfishProvider.class.getName());

	private static final int DH_KEY_SIZE = 2048;
	private static final int BLOWFISH_KEY_BYTES = 16;
	private static final int IV_BYTES = 8;
	private static final String CIPHER = "Blowfish/CBC/PKCS5Padding";

	/** Session keys for the key pair and the agreed key. */
	private static final String KEY_PAIR = DHBlowfishProvider.class.getName() + ".keyPair";
	private static final String SECRET_KEY = DHBlowfishProvider.class.getName() + ".secretKey";

	/**
	 * One generator serves key-pair creation and every IV, for all sessions.
	 */
	private final SecureRandom random = new SecureRandom();

	private final IMessageReceiver keyReceiver = new KeyReceiver();

	public void secureSessionCreated(Session session) {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
			generator.initialize(DH_KEY_SIZE, random);
			// Stored on the session so that the static agree, called while the message is read,
			// can find it.
			session.put(KEY_PAIR, generator.generateKeyPair());
			session.setMessageReceiver(keyReceiver, DHKeyMessage.class);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Unable to make a DH key pair, " + e, e);
		}
	}

	public void secureSessionStarted(Session session) {
		// Relies on secureSessionCreated having stored the pair first.
		KeyPair keyPair = (KeyPair) session.get(KEY_PAIR);
		try {
			session.sendMessage(new DHKeyMessage(keyPair.getPublic().getEncoded()));
		} catch (MessagingClosed e) {
			log.fine("Session closed before the key exchange, " + session);
		} catch (MessageException e) {
			log.log(Level.WARNING, "Unable to send DH public key, closing " + session + ", " + e, e);
			session.close();
		}
	}

	/**
	 * Works out the session's Blowfish key from our private key and the remote public key.
	 */
	static void agree(Session session, byte[] remotePublicKey) {
		KeyPair keyPair = (KeyPair) session.get(KEY_PAIR);
		if (keyPair == null) {
			throw new IllegalStateException("No DH key pair for " + session);
		}
		try {
			// The bytes are the X.509 encoding that getEncoded produced at the sending end.
			PublicKey remoteKey = KeyFactory.getInstance("DH").generatePublic(new X509EncodedKeySpec(remotePublicKey));
			KeyAgreement agreement = KeyAgreement.getInstance("DH");
			agreement.init(keyPair.getPrivate());
			agreement.doPhase(remoteKey, true);
			// SHA-256 gives 32 bytes from the shared secret, and copyOf keeps the first 16 as the
			// 128-bit key.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret());
			SecretKey key = new SecretKeySpec(Arrays.copyOf(digest, BLOWFISH_KEY_BYTES), "Blowfish");
			session.put(SECRET_KEY, key);
			// Once the pair is dropped, a second DHKeyMessage on the same session fails at the
			// null check above with IllegalStateException.
			session.remove(KEY_PAIR);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("DH key agreement failed for " + session + ", " + e, e);
		}
	}

	public byte[] encrypt(IMessage message) throws MessageException {
		SecretKey key = getKey(message.getSession());
		try {
			byte[] iv = new byte[IV_BYTES];
			// A fresh IV for each message, so equal plaintexts encrypt to different bytes.
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] plain = message.toBytes();
			// getOutputSize is an upper bound that includes padding to Blowfish's 8-byte block.
			// For example, 20 plain bytes pad to 24, so out is 32 bytes; 16 plain bytes take a
			// full padding block, also 24. doFinal's actual length is used, and the array is
			// trimmed only if it came out shorter.
			byte[] out = new byte[IV_BYTES + cipher.getOutputSize(plain.length)];
			System.arraycopy(iv, 0, out, 0, IV_BYTES);
			int len = IV_BYTES + cipher.doFinal(plain, 0, plain.length, out, IV_BYTES);
			return len == out.length ? out : Arrays.copyOf(out, len);
		} catch (GeneralSecurityException e) {
			throw new MessageException("Unable to encrypt " + message + ", " + e, e);
		}
	}

	public byte[] decrypt(Session session, byte[] data) throws MessageException {
		SecretKey key = getKey(session);
		// Data shorter than the IV is rejected before the IV is read from it.
		if (data.length < IV_BYTES) {
			throw new MessageException("Secure message too short, length=" + data.length);
		}
		try {
			Cipher cipher = Cipher.getInstance(CIPHER);
			// The first 8 bytes are the IV, as encrypt wrote them, and the rest is ciphertext.
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, IV_BYTES));
			return cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES);
		} catch (GeneralSecurityException e) {
			throw new MessageException("Unable to decrypt message of " + session + ", " + e, e);
		}
	}

	private static SecretKey getKey(Session session) throws MessageException {
		// A null session is treated like a session with no agreed key.
		SecretKey key = session != null ? (SecretKey) session.get(SECRET_KEY) : null;
		if (key == null) {
			throw new MessageException("No agreed key for session " + session);
		}
		return key;
	}

	/**
	 * The remote key has been read (and the key agreed); the session is now ready.
	 */
	private static final class KeyReceiver implements IMessageReceiver {
		/**
		 * Registered only for DHKeyMessage, whose fromBytes has already called agree, so the key
		 * is in place when the listener hears sessionReady.
		 */
		public void receiveMessage(IMessage message) {
			Session session = message.getSession();
			ISessionListener listener = session.getSessionListener();
			if (listener != null) {
				listener.sessionReady(session);
			}
		}
	}
}
