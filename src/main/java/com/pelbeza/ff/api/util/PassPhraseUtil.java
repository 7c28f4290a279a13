/*
 * Builds random strings, drawing each character on its own from a fixed set with one shared
 * SecureRandom.
 */
package com.pelbeza.ff.api.util;

import java.security.SecureRandom;

/**
 * Random pass phrases of letters and digits.
 */
public class PassPhraseUtil {

	/**
	 * The set has 57 characters; I, O, l, 0 and 1 are not among them.
	 */
	private static final String CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	private PassPhraseUtil() {
	}

	/**
	 * A length of 0 gives an empty string, and a negative length makes the StringBuilder
	 * constructor throw.
	 */
	public static String getNext(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(CHARACTERS.charAt(RANDOM.nextInt(CHARACTERS.length())));
		}
		return sb.toString();
	}
}
