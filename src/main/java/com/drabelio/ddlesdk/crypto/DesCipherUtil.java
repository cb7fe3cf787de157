/*
 * Encrypts and decrypts text with DES and carries the ciphertext as Base64 without line breaks, so
 * it can be stored as a string. Both directions share crypt, which builds a new cipher and key
 * from the key string on every call. decrypt accepts only what encrypt produced with the same key.
 */
package com.drabelio.ddlesdk.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES加密，结果为Base64文本；同一明文总是得到同一密文，可以作为键
 */
public class DesCipherUtil {

	public static final String DES_KEY = "ddlesdk!";

	public static String encrypt(String text, String key) {
		byte[] data = crypt(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8), key);
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static String decrypt(String text, String key) {
		byte[] data = crypt(Cipher.DECRYPT_MODE, Base64.decode(text, Base64.NO_WRAP), key);
		return new String(data, StandardCharsets.UTF_8);
	}

	private static byte[] crypt(int mode, byte[] data, String key) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			// DESKeySpec uses the first 8 bytes of the UTF-8 key. A key shorter than 8 bytes fails
			// with InvalidKeyException.
			DESKeySpec spec = new DESKeySpec(key.getBytes(StandardCharsets.UTF_8));
			cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(spec));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			// Key and padding failures, including decrypting with a different key, all surface as
			// IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
	}
}
