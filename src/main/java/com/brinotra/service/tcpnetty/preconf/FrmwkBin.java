/*
 * Answers four diagnostic requests, each a static method tagged with its own trade code: an echo
 * of one string, a bare success reply, the host clock and the database clock. Only the echo reads
 * from request, and each reply goes into response.
 */
package com.brinotra.service.tcpnetty.preconf;

import com.brirazo.clstype.tagging.AppVersion;
import com.brirazo.orcl123.OracleProxy;
import com.brirazo.orcl123.QueryResult;
import com.brirazo.orcl123.driver.oracle.OraConnect;
import com.brirazo.orcl123.toolkit.OracleTodo;
import com.brirazo.toolkits.TimeUtil;
import com.brinotra.action.ActionMessage;
import com.brinotra.service.tcpnetty.funcmgr.BusiAction;

public class FrmwkBin implements IProcessor {
	
	@AppVersion("1.0.0")
	@BusiAction(trade = 0x1000)
	public final static void testEchoBack(ActionMessage request, final ActionMessage response) {
		// The echo reply is the success mark followed by the same string read here.
		String target = request.readStr();
		response.writeSuccess();
		response.writeStr(target);
	}
	
	@AppVersion("1.0.0")
	@BusiAction(trade = 0x1001)
	public final static void testEmptySpeed(ActionMessage request, final ActionMessage response) {
		response.writeSuccess();
	}
	
	@AppVersion("1.0.0")
	@BusiAction(trade = 0x1002)
	public final static void queryServerTime(ActionMessage request, final ActionMessage response) {
		response.writeSuccess();
		String time = TimeUtil.getDateTime();
		response.writeStr("HOST AT:" + time);
	}
	
	@AppVersion("1.0.0")
	@BusiAction(trade = 0x1003)
	public final static void queryOracleTime(ActionMessage request, final ActionMessage response) {
		// The reply is written only inside doOracle, so it depends on OracleProxy calling this
		// task for "server".
		OracleTodo todo = new OracleTodo() {
			
			@Override
			public void doOracle(OraConnect connect) {
				String query = "select sysdate from dual";
				QueryResult time = connect.query(query);
				String result = "ORACLE AT:" + time.value();
				response.writeInt(0).writeStr(result);
			}
		};
		
		// 查询数据库时间
		OracleProxy.doOracle(todo, "server");
	}
	
}
