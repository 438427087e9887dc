package com.dorratra.powerpack.websphereMQ.agent.extensions.encryption;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encodes a stored password (such as keystore.password in MQAgent.properties) and decodes it back.
 * The stored form is the Base64 encoding of the password's UTF-8 bytes; no key is involved.
 */
public class CommonEncryptionProvider {

	/**
	 * Throws IllegalArgumentException when the text is not Base64.
	 */
	public String decrypt(String encryptedText) throws Exception {
		// Surrounding whitespace in the stored value is ignored. A null value throws
		// NullPointerException.
		return new String(Base64.getDecoder().decode(encryptedText.trim()), StandardCharsets.UTF_8);
	}

	public String encrypt(String plainText) throws Exception {
		// For example, "secret" is stored as "c2VjcmV0".
		return Base64.getEncoder().encodeToString(plainText.getBytes(StandardCharsets.UTF_8));
	}
}
