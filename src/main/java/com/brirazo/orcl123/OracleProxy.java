/*
 * Runs caller logic against a pooled Oracle connection and walks query results through callbacks,
 * turning failures into a logged false or an early stop rather than an exception.
 */
package com.brirazo.orcl123;

import com.brirazo.orcl123.driver.oracle.OraConnect;
import com.brirazo.orcl123.driver.oracle.OraProvider;
import com.brirazo.orcl123.toolkit.OracleTodo;
import com.brirazo.orcl123.toolkit.ResultTodo;
import com.brinotra.logger.ServerLogit;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 
 * ORACLE代理接口
 * 
 */
public class OracleProxy {
	public static boolean doOracle(OracleTodo itodo,String orasid) {
		return doOracle(itodo, 0, orasid);
	}
	public static boolean doOracle(OracleTodo itodo,long tm_out,String orasid) {
		return doOracle(itodo, tm_out, orasid, null);
	}
	public static boolean doOracle(OracleTodo itodo,long tm_out,String orasid,OracleLink manager) {
		if(manager==null) manager = OracleLink.MANAGER;
		OraConnect connect = null;
		// The lookup sits outside the try, so an unknown orasid throws a RuntimeException to the
		// caller instead of returning false.
		OraProvider oracle = manager.findProvider(orasid);
		try {
			// A timeout of 0 requests a connection without one; any other value is passed as its
			// absolute value, so -500 and 500 act alike. A null connection is logged as a warning
			// and returns false.
			if(tm_out==0)
				connect = oracle.requestConnect();
			else
				connect = oracle.requestConnect(Math.abs(tm_out));
			if(connect!=null) {
				itodo.doOracle(connect);
				return true;
			}
			StringBuffer logmsg = new StringBuffer("申请");
			logmsg.append("数据库服务当前不可用,");
			logmsg.append(oracle.providerInfo());
			ServerLogit.warn(logmsg.toString());
			return false;
		} catch(Throwable throwed) {
			StringBuffer logmsg = new StringBuffer("");
			logmsg.append("执行数据库逻辑出现异常");
			ServerLogit.error(logmsg,throwed);
			return false;
		} finally {
			if(connect!=null) connect.release();
		}
	}
	/////////////////////////////////////////
	public static int eachResult(ResultTodo todo,QueryResult result) {
		AtomicInteger itrcnt = new AtomicInteger(0);
		AtomicBoolean itrloop = new AtomicBoolean(true);
		// The count includes the row on which the callback stops or throws: five rows with itrloop
		// cleared on the third return 3. After a throw, onThrowable returning true ends the loop
		// and false moves on to the next row.
		while(result.nextRow()) {
			itrcnt.addAndGet(1);
			try {
				todo.eachResult(result,itrloop);
				if(itrloop.get()==false) break;
			} catch(Throwable throwed) {
				StringBuffer logmsg = new StringBuffer("执行");
				logmsg.append("数据库EACH逻辑出现异常");
				ServerLogit.error(logmsg,throwed);
				if(todo.onThrowable(throwed))
					break;
			}
		}
		return itrcnt.get();
	}
	/////////////////////////////////////////
	public static boolean existResult(ResultTodo todo,QueryResult result) {
		return eachResult(todo, result)>0;
	}
}
