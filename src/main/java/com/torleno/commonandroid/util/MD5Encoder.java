/*
 * Hashes a text's UTF-8 bytes with MD5 and writes the 16-byte digest as hex.
 */
package com.torleno.commonandroid.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of a text, as 32 lower-case hex digits.
 */
public class MD5Encoder {

	private MD5Encoder() {
	}

	public static String getMD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// %02x pads each byte to two digits, so 0x0a becomes "0a", and a negative byte
				// still gives two digits.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
