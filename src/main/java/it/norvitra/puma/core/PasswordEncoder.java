package it.norvitra.puma.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests passwords with the algorithm named by "password.digest". The stored password, the login
 * check and the password history all compare this lowercase hex form.
 */
public class PasswordEncoder {

	public static String digest(String password, String algorithm) {
		try {
			byte[] hash = MessageDigest.getInstance(algorithm.trim()).digest(password.getBytes(StandardCharsets.UTF_8));
			StringBuffer hex = new StringBuffer();
			for (int i = 0; i < hash.length; i++) {
				hex.append(String.format("%02x", hash[i]));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException("Unknown password digest " + algorithm + ".", e);
		}
	}
}
