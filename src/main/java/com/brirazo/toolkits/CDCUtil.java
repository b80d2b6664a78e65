package com.brirazo.toolkits;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Day codes (CDC): days since 1970-01-01 in local time, small enough for a short.
 */
public class CDCUtil {
	public static int getCDC() {
		return (int) LocalDate.now().toEpochDay();
	}
	// the same day as a yyyyMMdd number
	public static int getCDC2() {
		return Integer.parseInt(toDate(getCDC()));
	}
	// week code: weeks since the Monday before 1970-01-01 (a Thursday)
	public static int getZHOU() {
		return Math.floorDiv(getCDC() + 3, 7);
	}
	// day code of now less minutes, so the day switches at 00:00 + minutes
	public static int offCDC(int minutes) {
		return (int) LocalDateTime.now().minusMinutes(minutes).toLocalDate().toEpochDay();
	}
	// yyyyMMdd text of a day code
	public static String toDate(int cdc) {
		return LocalDate.ofEpochDay(cdc).format(DateTimeFormatter.BASIC_ISO_DATE);
	}
}
