package com.brirazo.logging;

/* Ordered from the most verbose to the most severe */
public enum LogLevel {
	Trace, Info, Print, Warn, Error
}
