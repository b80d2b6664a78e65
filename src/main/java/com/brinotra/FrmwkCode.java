/*
 * Declares framework error codes as static final ints with @ErrorTarget texts. The static block
 * passes the class to ErrorProxy.proxyExplain, which stores each code's text in the shared errno
 * table that errnoExplain reads.
 */
package com.brinotra;

import com.brirazo.clstype.tagging.ErrorCodec;
import com.brirazo.clstype.tagging.ErrorTarget;
import com.brirazo.clstype.tagging.process.ErrorProxy;

@ErrorCodec(usage = "框架错误定义")
public class FrmwkCode extends ErrorProxy {
	static{
		// This runs once, at class init, so the texts exist only after FrmwkCode is loaded.
		proxyExplain(FrmwkCode.class);
	}
	// RPCCode.B_RPC has the same value and no text, the text is given here
	@ErrorTarget(value="请求的功能没有定义")
	public static final int NO_FUNC=0xE001;

	@ErrorTarget(value="业务功能执行出现异常")
	public static final int ERR_FUNC=0xE00B;
	@ErrorTarget(value="数据库过程调用失败")
	public static final int ERR_PROC=0xE00C;

	@ErrorTarget(value="数据库操作出现异常")
	public static final int ERR_DBMS=0xE015;
	@ErrorTarget(value="数据库服务当前不可用")
	public static final int NO_DBMS=0xE016;
	@ErrorTarget(value="查询结果记录为空")
	public static final int NO_DATA=0xE017;

	@ErrorTarget(value="系统出现未知异常")
	public static final int ERR_UNKN=0xE999;
}
