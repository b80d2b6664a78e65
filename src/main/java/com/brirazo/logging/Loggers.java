/*
 * Minimal console logger. Each owner class has its own threshold, Info unless set, and write
 * prints one timestamped line with the level and thread name to standard output.
 */
package com.brirazo.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Loggers {
	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
	private static final Map<Class<?>, LogLevel> levels = new ConcurrentHashMap<>();

	/* Concatenates the parts; a Throwable becomes its stack trace on a new line */
	public static String mergeData(Object... parts) {
		StringBuilder text = new StringBuilder();
		for (Object part : parts) {
			if (part instanceof Throwable) {
				StringWriter trace = new StringWriter();
				((Throwable) part).printStackTrace(new PrintWriter(trace));
				if (text.length() > 0) text.append(System.lineSeparator());
				// stripTrailing drops the final newline of printStackTrace, so a part that follows
				// a throwable is appended right after its last frame.
				text.append(trace.toString().stripTrailing());
			} else {
				text.append(part);
			}
		}
		return text.toString();
	}

	public static void setLevel(Class<?> owner, LogLevel level) {
		levels.put(owner, level);
	}

	public static boolean enabled(Class<?> owner, LogLevel level) {
		// Compares enum ordinals. With an owner set to Warn, Print (2) is below Warn (3) and is
		// dropped, while Error (4) passes.
		return level.ordinal() >= levels.getOrDefault(owner, LogLevel.Info).ordinal();
	}

	public static void write(Class<?> owner, LogLevel level, Object... parts) {
		if (!enabled(owner, level)) return;
		String line = LocalDateTime.now().format(STAMP) + " " + level.name().toUpperCase() + " ["
				+ Thread.currentThread().getName() + "] " + mergeData(parts);
		System.out.println(line);
	}
}
