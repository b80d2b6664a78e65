package com.brirazo.toolkits;

import jodd.util.StringUtil;

/**
 * String helpers; separators and patterns are literal text, not regex.
 */
public class StrsUtil {
	public static String concat(String sep, String... parts) {
		return String.join(sep, parts);
	}
	public static String[] split(String text, String sep) {
		return StringUtil.split(text, sep);
	}
	public static String replace(String text, String from, String to) {
		return StringUtil.replace(text, from, to);
	}
	public static String remove(String text, String part) {
		return StringUtil.remove(text, part);
	}
	// left-pad text with pad up to width
	public static String padhead(int width, String text, String pad) {
		int need = width - text.length();
		if (need <= 0) {
			return text;
		}
		return fill(need, pad) + text;
	}
	// centre text, the extra pad char (odd count) goes to the right
	public static String padboth(int width, String text, String pad) {
		int need = width - text.length();
		if (need <= 0) {
			return text;
		}
		int head = need / 2;
		return fill(head, pad) + text + fill(need - head, pad);
	}
	private static String fill(int len, String pad) {
		StringBuilder buf = new StringBuilder(len + pad.length());
		while (buf.length() < len) {
			buf.append(pad);
		}
		buf.setLength(len);
		return buf.toString();
	}
}
