package amo.utils;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class flipperCrypto {
	/** AES with a 128-bit key made from the seed's SHA-256; the result as hex text. */
	public static String encrypt(String cleartext, String seed) throws Exception {
		// The key is the first 16 bytes of the seed's SHA-256, so AES-128. With ECB the same text
		// and seed always give the same output. A 5-byte text pads to 16 bytes, giving 32 hex
		// characters.
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8")), 16);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		StringBuilder hex = new StringBuilder();
		for (byte b : cipher.doFinal(cleartext.getBytes("UTF-8"))) {
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}
}
