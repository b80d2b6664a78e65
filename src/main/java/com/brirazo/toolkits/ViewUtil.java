/*
 * print turns any value into log text by its runtime type: object arrays and maps recurse through
 * the overloads, primitive arrays are read by reflection, and anything else goes to
 * String.valueOf. inspect renders bytes as a hex dump of 16 per line.
 */
package com.brirazo.toolkits;

import java.lang.reflect.Array;
import java.util.Map;

/**
 * Readable text of values, arrays and maps for logs.
 */
public class ViewUtil {
	public static String print(Object value) {
		// Checked before the general array test because primitive arrays are not Object[]; nested
		// arrays recurse, so {1, {2, 3}} prints [1, [2, 3]].
		if (value instanceof Object[]) {
			return "[" + print((Object[]) value) + "]";
		}
		if (value != null && value.getClass().isArray()) {
			// primitive array
			int len = Array.getLength(value);
			StringBuilder buf = new StringBuilder("[");
			for (int i = 0; i < len; i++) {
				// Array.get boxes each element, so an int[] {1, 2} prints [1, 2].
				buf.append(i > 0 ? ", " : "").append(Array.get(value, i));
			}
			return buf.append("]").toString();
		}
		if (value instanceof Map) {
			return print((Map<?, ?>) value);
		}
		// null reaches here and prints as null.
		return String.valueOf(value);
	}
	public static String print(Object[] values) {
		return print(values, ", ");
	}
	public static String print(Object[] values, String sep) {
		if (values == null) {
			return "null";
		}
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			buf.append(i > 0 ? sep : "").append(print(values[i]));
		}
		return buf.toString();
	}
	public static String print(Map<?, ?> map) {
		if (map == null) {
			return "null";
		}
		StringBuilder buf = new StringBuilder("{");
		for (Map.Entry<?, ?> e : map.entrySet()) {
			// Before the first entry buf holds only "{", so length > 1 tells whether a separator
			// is needed.
			buf.append(buf.length() > 1 ? ", " : "");
			// Keys use their own toString while values go through print, so only values get array
			// and map formatting.
			buf.append(e.getKey()).append('=').append(print(e.getValue()));
		}
		return buf.append("}").toString();
	}
	// hex dump: offset, 16 bytes in hex, printable ASCII
	public static String inspect(byte[] data) {
		if (data == null) {
			return "null";
		}
		StringBuilder buf = new StringBuilder();
		for (int off = 0; off < data.length; off += 16) {
			// Offset as 8 hex digits, so the second line starts 00000010.
			buf.append(String.format("%08X  ", off));
			StringBuilder text = new StringBuilder();
			for (int i = off; i < off + 16; i++) {
				if (i < data.length) {
					buf.append(String.format("%02X ", data[i] & 0xFF));
					// & 0xFF maps the signed byte to 0..255; only 0x20..0x7E show as themselves,
					// all others as a dot.
					char c = (char) (data[i] & 0xFF);
					text.append(c >= 0x20 && c < 0x7F ? c : '.');
				} else {
					// Three spaces stand in for each missing byte on a short last line, keeping
					// the text column aligned.
					buf.append("   ");
				}
			}
			// Each line ends with CRLF.
			buf.append(" |").append(text).append("|\r\n");
		}
		return buf.toString();
	}
}
