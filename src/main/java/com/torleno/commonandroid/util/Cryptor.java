package com.torleno.commonandroid.util;

/**
 * SKELETON: encrypts the values the helper DAOs keep in preferences, with a key made from the
 * given secret.
 */
public class Cryptor {

	public Cryptor(String secret) {
	}

	public String encrypt(String plain) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public String decrypt(String encrypted) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
