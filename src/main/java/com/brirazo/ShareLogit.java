/*
 * Thin wrappers that write shared-library log lines through Loggers under ShareLogit.class.
 */
package com.brirazo;

import com.brirazo.logging.LogLevel;
import com.brirazo.logging.Loggers;

/* Log of the shared library and boot code */
public class ShareLogit {
	public static void print(Object... parts) { Loggers.write(ShareLogit.class, LogLevel.Print, parts); }

	public static void warn(Object... parts) { Loggers.write(ShareLogit.class, LogLevel.Warn, parts); }

	/**
	 * Error is the highest LogLevel, so it passes any threshold set for this class.
	 */
	public static void error(Object... parts) { Loggers.write(ShareLogit.class, LogLevel.Error, parts); }
}
