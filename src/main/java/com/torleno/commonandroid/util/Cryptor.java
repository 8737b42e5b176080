package com.torleno.commonandroid.util;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the values the helper DAOs keep in preferences with AES (CBC, random IV put in front of
 * the cipher text, Base64); the key is the SHA-256 hash of the given secret.
 */
public class Cryptor {

	static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	static final int IV_LENGTH = 16;

	private final SecretKeySpec key;

	public Cryptor(String secret) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
			key = new SecretKeySpec(hash, "AES");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("cryptor key", e);
		}
	}

	/**
	 * @return the Base64 text of IV and cipher text; null for null
	 */
	public String encrypt(String plain) {
		if (plain == null) {
			return null;
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
			byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
			System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("encrypt", e);
		}
	}

	/**
	 * @return the plain text; null for null or for text this key did not encrypt
	 */
	public String decrypt(String encrypted) {
		if (encrypted == null) {
			return null;
		}
		try {
			byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
			if (in.length <= IV_LENGTH) {
				return null;
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, IV_LENGTH));
			return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			Log.i(Cryptor.class.getSimpleName(), "decrypt failed: " + e.getMessage());
			return null;
		}
	}
}
