/*
 * Encrypts and decrypts text for storage with AES in CBC mode, under a key derived from a fixed
 * string. Each encryption picks a fresh random IV, so the same text gives different stored text
 * every time and cannot be matched by comparing stored values. Decryption reads the IV back from
 * the first 16 stored bytes.
 */
package com.cynolin.mobiliteam.core.util;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the data columns of the local database with AES. The stored text is Base64 of a random
 * IV followed by the cipher text, so it is safe in a TEXT column. Null stays null.
 */
public class Encryptor {

	private static final String TAG = "Encryptor";
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String KEY_SOURCE = "com.cynolin.mobiliteam.lib_persistence";
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final int IV_LENGTH = 16;

	private final SecureRandom random = new SecureRandom();

	/**
	 * The key is the first 16 bytes of the SHA-256 digest, which makes it AES-128; it is computed
	 * again on every call.
	 */
	private SecretKeySpec getKey() throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(
				KEY_SOURCE.getBytes(UTF8));
		return new SecretKeySpec(digest, 0, 16, "AES");
	}

	public String getEncryptedData(String data) {
		if (data == null)
			return null;
		try {
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(data.getBytes(UTF8));
			// PKCS5 padding rounds the cipher text up to whole 16-byte blocks: 5 bytes of text
			// give 16 cipher bytes, 32 stored bytes and 44 Base64 characters.
			byte[] stored = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, stored, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, stored, IV_LENGTH, encrypted.length);
			return Base64.encodeToString(stored, Base64.NO_WRAP);
		} catch (Exception e) {
			// Unlike decryption, a failure here throws, so no unencrypted text is returned for
			// storage.
			throw new IllegalStateException("Encryption failed", e);
		}
	}

	/**
	 * Text that is not of this class's making is given back as it is.
	 */
	public String getDecryptedData(String data) {
		if (data == null)
			return null;
		try {
			byte[] stored = Base64.decode(data, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(
					stored, 0, IV_LENGTH));
			return new String(cipher.doFinal(stored, IV_LENGTH, stored.length
					- IV_LENGTH), UTF8);
		} catch (Exception e) {
			if (AppConf.DEBUG)
				Log.e(TAG, "getDecryptedData: " + e.toString());
			return data;
		}
	}
}
