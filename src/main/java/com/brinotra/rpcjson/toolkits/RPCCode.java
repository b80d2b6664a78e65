/*
 * Integer error codes for RPC replies, each public code paired through @ErrorTarget with a text.
 * SUCC is 0, and the errors run from 0xE002 to 0xE009.
 */
package com.brinotra.rpcjson.toolkits;

import com.brirazo.clstype.tagging.ErrorCodec;
import com.brirazo.clstype.tagging.ErrorTarget;
import com.brirazo.clstype.tagging.process.ErrorProxy;

@ErrorCodec(usage = "RPC错误定义")
public class RPCCode extends ErrorProxy {
	static{
		// Runs proxyExplain on this class once, at class initialisation.
		proxyExplain(RPCCode.class);
	}
	@ErrorTarget(value="业务操作成功")    
	public static final int SUCC=0;    
 	
	public static final int B_RPC=0xE001;    

	@ErrorTarget(value="错误的RPC模式")    
	public static final int NO_RPC=0xE002;
	@ErrorTarget(value="没有可用的服务节点")    
	public static final int NO_HOST=0xE003;
	@ErrorTarget(value="RPC服务名称不存在")    
	public static final int NO_NAME=0xE004;
	@ErrorTarget(value="网络没有实现该版本")    
	public static final int NO_VERN=0xE005;

	@ErrorTarget(value="请求的方法没有实现")    	
	public static final int NO_MTHD=0xE006;
	@ErrorTarget(value="请求参数检验失败")    	
	public static final int ERR_CHK=0xE007;
	@ErrorTarget(value="服务对应的签名错误")    
	public static final int ERR_SIGN=0xE008;
	@ErrorTarget(value="业务执行过程出现异常")    
	public static final int ERR_EXEC=0xE009;	
}
