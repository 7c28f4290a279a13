package com.pelbeza.ff.api.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption shared by the app and its server: AES in CBC mode with a random IV that is
 * stored in front of the cipher text, the whole written as Base64. A null text stays null.
 */
public class CryptoUtil {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String PASS_PHRASE = "ff.api.crypto.pass-phrase";
	private static final int IV_LENGTH = 16;

	private CryptoUtil() {
	}

	private static SecretKeySpec key() throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(PASS_PHRASE.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}

	public static String encrypt(String text) {
		if (text == null) {
			return null;
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			byte[] all = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, all, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, all, IV_LENGTH, encrypted.length);
			return Base64.getEncoder().encodeToString(all);
		} catch (Exception e) {
			throw new IllegalStateException("encryption failed", e);
		}
	}

	/**
	 * @throws IllegalArgumentException when the text is not something encrypt made
	 */
	public static String decrypt(String text) {
		if (text == null) {
			return null;
		}
		try {
			byte[] all = Base64.getDecoder().decode(text);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(all, 0, IV_LENGTH));
			return new String(cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalArgumentException("not an encrypted text", e);
		}
	}
}
