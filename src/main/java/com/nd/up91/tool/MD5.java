/*
 * Hashes text encoded as UTF-8 with MD5 and returns 32 lowercase hex digits; the checked
 * exceptions are rethrown unchecked.
 */
package com.nd.up91.tool;

import java.security.MessageDigest;

public class MD5 {
	/**
	 * 文本（UTF-8）的MD5，小写十六进制。
	 */
	public static String toMd5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff stops sign extension, so each byte prints as exactly two
				// digits.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
