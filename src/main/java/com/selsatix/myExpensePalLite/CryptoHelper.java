package com.selsatix.myExpensePalLite;

import android.util.Base64;

import javax.crypto.Cipher;

/**
 * Encrypts the names and memos stored in the database under the current password. The result is
 * Base64 text, so it can be placed inside quoted SQL. The same text under the same password always
 * gives the same result, which keeps "select distinct name" working.
 */
public class CryptoHelper {
	/**
	 * Set together by setPassword; createCipher returns null when a cipher can't be built, and
	 * encrypt and decrypt then fail with "No password set".
	 */
	private Cipher mEncryptCipher = null;
	private Cipher mDecryptCipher = null;

	/**
	 * @param encryptionLevel kept for the callers; AES is used at every level
	 */
	public CryptoHelper(int encryptionLevel) {
	}

	public void setPassword(String password) {
		mEncryptCipher = SecurityUtils.createCipher(password, Cipher.ENCRYPT_MODE);
		mDecryptCipher = SecurityUtils.createCipher(password, Cipher.DECRYPT_MODE);
	}

	public String encrypt(String plaintext) throws CryptoHelperException {
		// Null and empty are stored as "" rather than as ciphertext, so decrypt can hand them back
		// without a cipher.
		if (plaintext == null || plaintext.equals("")) return "";
		if (mEncryptCipher == null) throw new CryptoHelperException("No password set");
		try {
			// NO_WRAP keeps the Base64 on one line, with no newline inside the quoted SQL text.
			return Base64.encodeToString(mEncryptCipher.doFinal(plaintext.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			// Any failure, bad padding under the wrong password included, leaves as
			// CryptoHelperException with the cause's text.
			throw new CryptoHelperException(e.toString());
		}
	}

	/* an empty or null value was never encrypted and comes back as "" */
	public String decrypt(String ciphertext) throws CryptoHelperException {
		if (ciphertext == null || ciphertext.equals("")) return "";
		if (mDecryptCipher == null) throw new CryptoHelperException("No password set");
		try {
			return new String(mDecryptCipher.doFinal(Base64.decode(ciphertext, Base64.NO_WRAP)), "UTF-8");
		} catch (Exception e) {
			throw new CryptoHelperException(e.toString());
		}
	}
}
