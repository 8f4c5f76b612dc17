/*
 * Tests three helpers: PasswordHasher creates hashes and checks passwords against them
 * case-sensitively, Base64 encodes long data either with line breaks or on one line and decodes
 * the broken form, and FileId gives fixed ids for fixed paths.
 */
package com.renrilin.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrilin.io.path.FileId;
import com.renrilin.utils.Base64;

import org.junit.Test;

public class PasswordHasherTest {

	@Test
	public void hashVerifiesOnlyItsPassword() {
		String hash = PasswordHasher.createHash("secret");
		assertTrue(PasswordHasher.isValidHash(hash));
		assertTrue(PasswordHasher.isValid("secret", hash));
		assertFalse(PasswordHasher.isValid("Secret", hash));
	}

	@Test
	public void base64OfLongDataRoundTripsAndHasOneLineWithoutNewlines() {
		// Bytes 0 to 199, enough for encode to break lines; the cast wraps values above 127 into
		// negative bytes, so those are covered too.
		byte[] data = new byte[200];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		Base64 b64 = new Base64();
		String lines = b64.encode(data);
		assertTrue(lines.contains("\n"));
		assertFalse(b64.encodeWithoutNewlines(data).contains("\n"));
		// decode accepts the encoded text with its newlines.
		assertArrayEquals(data, b64.decode(lines));
	}

	@Test
	public void fileIdsAreTheSameOnEveryPlatform() {
		// MD5 of the path's chars, two bytes each, as FileId's fixed ids expect
		assertEquals(FileId.SLASH_ID, FileId.getFileId("/"));
		// Characters outside ASCII show that the id does not depend on the platform's default
		// charset.
		assertEquals("7b257b8a93e22aad4d8c6bef91cbac1e", FileId.getFileId("D:/\u00aeasdf\u2014asdf\u00a5").asHex());
		// The legacy derivation is checked against its own constant.
		assertEquals(FileId.SLASH_ID_LEGACY, FileId.getFileIdLegacy("/"));
	}
}
