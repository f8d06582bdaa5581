package com.nd.up91.tool;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

/**
 * AES/CBC of a text with a 128-bit key derived from the given key (SHA-256); the random IV is put
 * before the cipher text and the whole is Base64, so it can be saved as text.
 */
public class AES {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	/**
	 * Example: 5 bytes of text pad to 16, plus the 16-byte IV makes 32 bytes, which Base64 turns
	 * into 44 characters.
	 */
	public static String encrypt(String key, String text) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, keyOf(key), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
		byte[] out = Arrays.copyOf(iv, iv.length + encrypted.length);
		System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public static String decrypt(String key, String text) throws Exception {
		byte[] data = Base64.decode(text, Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// The first 16 bytes are the IV written by encrypt; decrypting needs the same key string.
		cipher.init(Cipher.DECRYPT_MODE, keyOf(key), new IvParameterSpec(data, 0, 16));
		return new String(cipher.doFinal(data, 16, data.length - 16), "UTF-8");
	}

	private static SecretKeySpec keyOf(String key) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		// Only the first 16 of the 32 SHA-256 bytes are used, giving an AES-128 key.
		return new SecretKeySpec(hash, 0, 16, "AES");
	}
}
