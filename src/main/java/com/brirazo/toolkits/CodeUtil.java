/*
 * Converts bytes to lower-case hex text and back, and makes random UUID strings with a prefix.
 */
package com.brirazo.toolkits;

import java.util.UUID;

public class CodeUtil {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static String enhex(byte[] data) {
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// The & 0xF drops the sign bits that >> carries in for negative bytes: byte -1 (0xFF)
			// gives 'f','f'.
			out[i * 2] = HEX[(data[i] >> 4) & 0xF];
			out[i * 2 + 1] = HEX[data[i] & 0xF];
		}
		return new String(out);
	}
	public static byte[] unhex(String text) {
		if (text.length() % 2 != 0) {
			throw new IllegalArgumentException("odd hex length: " + text.length());
		}
		byte[] out = new byte[text.length() / 2];
		for (int i = 0; i < out.length; i++) {
			// Character.digit accepts both cases, so "AB" and "ab" both give 0xAB; a non-hex char
			// gives -1 and is rejected below.
			int hi = Character.digit(text.charAt(i * 2), 16);
			int lo = Character.digit(text.charAt(i * 2 + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("bad hex at " + (i * 2) + ": " + text);
			}
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}
	public static String newUUID(String prefix) {
		// The prefix is joined as given; a null prefix becomes the text "null".
		return prefix + UUID.randomUUID().toString();
	}
}
