/*
 * Writes a module or CSS index as two characters of the URL-safe base64 alphabet, so that index
 * lists can stand in URL paths and query strings, and reads them back.
 */
package net.galbenia.ajax.internal.javascript;

public class Base64Converter {

	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"; //$NON-NLS-1$

	public static String intToBase64(int value) {
		return new StringBuilder(2).append(ALPHABET.charAt((value >> 6) & 63)).append(ALPHABET.charAt(value & 63)).toString();
	}

	/**
	 * @throws NumberFormatException for a character outside the alphabet
	 */
	public static int base64ToInt(String value) {
		int result = 0;
		for (int i = 0; i < value.length(); i++) {
			int digit = ALPHABET.indexOf(value.charAt(i));
			if (digit < 0)
				throw new NumberFormatException(value);
			result = (result << 6) | digit;
		}
		return result;
	}
}
