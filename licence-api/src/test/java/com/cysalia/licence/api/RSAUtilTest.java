/*
 * Tests RSA helpers that take keys as uppercase hex of their encoded form. Text encrypted with a
 * private key must decrypt with the matching public key, and empty or null keys, or keys from
 * another pair, must be refused. The class also provides the key helpers that the other tests
 * share.
 */
package com.cysalia.licence.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cysalia.licence.api.exception.NoKeyException;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.BadPaddingException;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.Test;

class RSAUtilTest {
	private final RSAUtil rsaUtil = new RSAUtil();

	static KeyPair newKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	static String hex(java.security.Key key) {
		// Gives the uppercase hex of the key's standard encoding, the key format the tests pass to
		// the code.
		return Hex.encodeHexString(key.getEncoded(), false);
	}

	@Test
	void textEncryptedWithHexPrivateKeyDecryptsFromHexWithPublicKey() throws Exception {
		KeyPair pair = newKeyPair();
		byte[] encrypted = rsaUtil.encrypt("模块状态", hex(pair.getPrivate()));

		// decrypt takes the ciphertext as uppercase hex, so the bytes are encoded first.
		byte[] decrypted = rsaUtil.decrypt(Hex.encodeHexString(encrypted, false), hex(pair.getPublic()));
		assertEquals("模块状态", new String(decrypted, "utf-8"));
	}

	@Test
	void missingOrForeignKeyIsRefused() throws Exception {
		assertThrows(NoKeyException.class, () -> rsaUtil.encrypt("data", ""));
		assertThrows(NoKeyException.class, () -> rsaUtil.decrypt("00", (String) null));

		String encrypted = rsaUtil.encryptToHex("data".getBytes(), rsaUtil.getPrivateKey(hex(newKeyPair().getPrivate())));
		// With keys from two different pairs, decryption fails with BadPaddingException rather
		// than returning wrong bytes.
		assertThrows(BadPaddingException.class, () -> rsaUtil.decrypt(encrypted, hex(newKeyPair().getPublic())));
	}
}
