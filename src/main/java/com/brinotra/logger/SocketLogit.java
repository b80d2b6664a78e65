/*
 * Writes socket traffic at Info under its own class, so its threshold is set separately.
 */
package com.brinotra.logger;

import com.brirazo.logging.LogLevel;
import com.brirazo.logging.Loggers;

/* Socket traffic log */
public class SocketLogit {
	public static void info(Object... parts) { Loggers.write(SocketLogit.class, LogLevel.Info, parts); }
}
