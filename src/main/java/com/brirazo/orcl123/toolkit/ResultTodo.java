/*
 * Per-row callback over query results: eachResult receives the current QueryResult and an
 * AtomicBoolean flag, and onThrowable returns false by default.
 */
package com.brirazo.orcl123.toolkit;

import com.brirazo.orcl123.QueryResult;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ResultTodo {
	/**
	 * 处理每条数据
	 * @param cursor
	 * @throws Throwable
	 */
	public abstract void eachResult(QueryResult cursor,AtomicBoolean toBreak) throws Throwable,Error;
	
	public boolean onThrowable(Throwable throwed){
		return false;
	}
}
