/*
 * Turns a value into display text, with maps flattened to sorted key=value lines.
 */
package com.brirazo;

import com.brirazo.toolkits.ViewUtil;

import java.util.Map;
import java.util.TreeMap;

public class QuickTool {
	// maps (Properties too) as sorted key=value lines, anything else as ViewUtil text
	public static String print(Object value) {
		if (!(value instanceof Map)) {
			return ViewUtil.print(value);
		}
		Map<String, Object> sorted = new TreeMap<>();
		for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
			// Keys sort as strings, so "10" comes before "9", and keys with equal text collapse
			// into one entry.
			sorted.put(String.valueOf(e.getKey()), e.getValue());
		}
		StringBuilder buf = new StringBuilder();
		for (Map.Entry<String, Object> e : sorted.entrySet()) {
			// Each line starts with CRLF, so an empty map gives "".
			buf.append("\r\n").append(e.getKey()).append('=').append(ViewUtil.print(e.getValue()));
		}
		return buf.toString();
	}
}
