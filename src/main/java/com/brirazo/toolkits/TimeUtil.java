/*
 * Time helpers: blocking waits, the current local date-time as text in two fixed formats, the day
 * of the week and the epoch millisecond clock.
 */
package com.brirazo.toolkits;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.locks.LockSupport;

public class TimeUtil {
	/**
	 * DateTimeFormatter is immutable and thread-safe, so these shared instances serve every
	 * caller.
	 */
	private static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
	private static final DateTimeFormatter DATETIMEX = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");

	// blocks the calling thread for good
	public static void block() {
		for (;;) {
			// park may return spuriously or on unpark or interrupt, so the loop parks again and
			// the method never returns.
			LockSupport.park();
		}
	}
	public static void block(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// ignored
		}
	}
	public static String getDateTime() {
		return LocalDateTime.now().format(DATETIME);
	}
	// digits only: yyyyMMddHHmmssSSS
	public static String getDateTimeEx() {
		return LocalDateTime.now().format(DATETIMEX);
	}
	// day of week, 1=Monday .. 7=Sunday
	public static int getWeek() {
		return LocalDate.now().getDayOfWeek().getValue();
	}
	public static long now() {
		// Wall-clock epoch milliseconds, not tied to a time zone, and able to jump if the system
		// clock is changed.
		return System.currentTimeMillis();
	}
}
