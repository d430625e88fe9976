/*
 * Turns a string into the lowercase hex of its AES ciphertext and back. encrypt and decrypt each
 * build a fresh Cipher through cipher, so both derive the same key from the same seed. decrypt
 * needs hex written by encrypt under that seed, or doFinal throws.
 */
package net.sf.drarazo.hotspotlogin;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES under a 128 bit key derived from the seed by SHA-256; the encrypted text is written as hex.
 */
public class SimpleCrypto {

	public static String encrypt(final String seed, final String cleartext) throws GeneralSecurityException {
		byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, seed).doFinal(cleartext.getBytes(UTF8));
		StringBuilder hex = new StringBuilder();
		for (byte b : encrypted) {
			// Masking with 0xff and %02x give two digits per byte, for example byte -1 as ff, so
			// the hex is twice the ciphertext's length.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	public static String decrypt(final String seed, final String encrypted) throws GeneralSecurityException {
		// Two hex digits make one byte; an odd trailing digit is dropped by the integer division.
		byte[] bytes = new byte[encrypted.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(encrypted.substring(2 * i, 2 * i + 2), 16);
		}
		return new String(cipher(Cipher.DECRYPT_MODE, seed).doFinal(bytes), UTF8);
	}

	private static Cipher cipher(final int mode, final String seed) throws GeneralSecurityException {
		// Keeps the first 16 of the 32 digest bytes as the key.
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed.getBytes(UTF8)), 16);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		return cipher;
	}

	private static final java.nio.charset.Charset UTF8 = java.nio.charset.Charset.forName("UTF-8");
}
