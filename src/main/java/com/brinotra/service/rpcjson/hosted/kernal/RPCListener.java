/*
 * Turns Spring bean definitions into RPC registrations while the global.rpcrpc setting is enabled.
 */
package com.brinotra.service.rpcjson.hosted.kernal;

import com.brirazo.toolkits.sunjvm.JConfig;
import com.brirazo.xspring.IfBeanDef;
import com.brinotra.rpcjson.lookup.NSLookup;
import com.brinotra.rpcjson.toolkits.RPCHelper;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * RPC服务监听
 * 
 */
public class RPCListener implements IfBeanDef
{

	/**
	 * bean定义
	 */
	public void def(Object bean, String id, final AtomicBoolean skip)
	{
		String key = "global.rpcrpc";
		if (JConfig.isEnable(key)) {
			// Only classes that RPCHelper treats as RPC implementations needing export are added
			// to RPCCenter and registered locally with NSLookup.
			Class<?> c = bean.getClass();
			// 转换成RPC服务
			if (RPCHelper.isRPCImpl(c) && RPCHelper.rpcNeed(c)) {
				// 本地加入
				RPCCenter.CENTER.addProcess(c);
				// 注册本地服务
				NSLookup.getBase().addLocal(c);
			}
		}
	}

}
