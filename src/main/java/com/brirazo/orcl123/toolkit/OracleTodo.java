/*
 * Callback that receives an OraConnect and may throw any Throwable, which callers have to catch.
 */
package com.brirazo.orcl123.toolkit;

import com.brirazo.orcl123.driver.oracle.OraConnect;

public interface OracleTodo {
	public abstract void doOracle(OraConnect cursor) throws Throwable, Error;
}
