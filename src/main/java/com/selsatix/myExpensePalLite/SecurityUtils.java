package com.selsatix.myExpensePalLite;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds the AES ciphers that protect the preferences file. Key and IV are both derived from the
 * password (the PIN), so a file written under one PIN can only be read back with the same PIN.
 */
public final class SecurityUtils {
	private static final byte[] SALT = "myExpensePal".getBytes();
	private static final int ITERATIONS = 1000;

	private static Cipher mEncryptionCipher = null;
	private static Cipher mDecryptionCipher = null;

	/**
	 * Until this runs, both getters return null; either may also be null afterwards if
	 * createCipher fails.
	 */
	public static void createCiphers(String password) {
		mEncryptionCipher = createCipher(password, Cipher.ENCRYPT_MODE);
		mDecryptionCipher = createCipher(password, Cipher.DECRYPT_MODE);
	}

	public static Cipher getEncryptionCipher() {
		return mEncryptionCipher;
	}

	public static Cipher getDecryptionCipher() {
		return mDecryptionCipher;
	}

	/* the first 16 derived bytes are the key, the next 16 the IV; null when no cipher can be made */
	static Cipher createCipher(String password, int mode) {
		try {
			// 256 bits asked for gives 32 bytes: 16 for the AES-128 key and 16 for the CBC IV.
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), SALT, ITERATIONS, 256);
			// The same password, salt and count always give the same bytes, so equal input
			// encrypts to equal output.
			byte[] derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(derived, 0, 16, "AES"), new IvParameterSpec(derived, 16, 16));
			return cipher;
		} catch (Exception e) {
			return null;
		}
	}
}
