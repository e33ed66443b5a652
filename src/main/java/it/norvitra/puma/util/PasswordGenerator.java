/*
 * Builds random strings of digits and ASCII letters from a shared SecureRandom.
 */
package it.norvitra.puma.util;

import java.io.Serializable;
import java.security.SecureRandom;

public class PasswordGenerator implements Serializable {
	private static final SecureRandom random = new SecureRandom();

	public static String generatePassword(int length) {
		// Zero length yields an empty string; a negative length throws NegativeArraySizeException.
		char[] password = new char[length];

		int i;
		int r;
		char c = 'A';

		for (i = 0; i < length; i++) {

			// Each class is equally likely, so any given digit has odds 1/30 while any given
			// letter has odds 1/78.
			r = random.nextInt(3);
			switch (r) {
				case 0: // Numbers
					c = (char) ('0' + random.nextInt(10));
					break;
				case 1: // Lower letters
					c = (char) ('a' + random.nextInt('z' - 'a' + 1));
					break;
				case 2: // Upper letters
					c = (char) ('A' + random.nextInt('Z' - 'A' + 1));
					break;
			}
			password[i] = c;
		}

		return new String(password);
	}
}
