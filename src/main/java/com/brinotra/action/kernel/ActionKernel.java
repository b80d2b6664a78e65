/*
 * Acts as the single client-side dispatcher. fireNettyCall registers each call's ActionFuture in
 * CALLMAP under its trade index before handing it to NettyClient. onResponse removes that entry by
 * the index in the response header, fills the action and releases the waiter. ANNOMAP caches each
 * action class's ActionDefine, so each class is reflected on once.
 */
package com.brinotra.action.kernel;

import com.brirazo.AppShare;
import com.brinotra.FrmwkConst;
import com.brinotra.action.ActionDefine;
import com.brinotra.action.ActionHeader;
import com.brinotra.action.ActionMessage;
import com.brinotra.action.ActionSupport;
import com.brinotra.logger.ServerLogit;
import com.brinotra.service.tcpnetty.NettyClient;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 客户端核心
 * 
 */
public enum ActionKernel implements FrmwkConst, FrmwkConst.NETTY_CONFIG {
	KERNEL("客户端调用唯一内核");
	
	ActionKernel(String un) {
		int count = 5;
		String group = "bi-action";
		AppShare.SHARE.newSched(group, count);
		
		ANNOMAP = Collections.synchronizedMap(new HashMap<Class<?>, ActionDefine>());
		CALLMAP = new ConcurrentHashMap<String, ActionFuture>();
	}
	
	/**
	 * These null initializers run before the enum constructor body, so the maps assigned there are
	 * the ones kept.
	 */
	Map<String, ActionFuture> CALLMAP	= null;
	Map<Class<?>, ActionDefine> ANNOMAP	= null;
	
	public ActionDefine getDefine(ActionSupport action) {
		Class<?> any = action.getClass();
		if( ANNOMAP.containsKey(any) ) {
			return ANNOMAP.get(any);
		}
		
		// 加入缓存对象
		synchronized (ActionKernel.class) {
			if( !ANNOMAP.containsKey(any) ) {
				// A class without ActionDefine caches null, and the containsKey check then returns
				// that null on every later call.
				ANNOMAP.put(any, any.getAnnotation(ActionDefine.class));
			}
		}
		return ANNOMAP.get(any);
	}
	
	public final void onResponse(ActionMessage response) {
		ActionHeader header = null;
		ActionFuture future = null;
		ActionSupport action = null;
		header = response.getHeader();
		
		String tradeIdx = header.getTradeIdx();
		String tradeVern = header.getTradeVern();
		int tradeNo = header.getTradeNo();
		// Removing rather than reading means that a late response, for a call syncSucesss already
		// dropped, finds nothing and is logged as expired.
		future = CALLMAP.remove(tradeIdx);
		if(future != null) {
			try { 
				action = future.getAction();
				action.parseResponse(response); 
				future.raiseResult(0, true);
			} catch (Throwable throwed) {
				final int errno = 57348;
				future.raiseResult(errno, true);
				
				StringBuffer logmsg = null;
				Class<?> impl = action.getClass();
				logmsg = new StringBuffer("解析异常:");
				logmsg.append(impl.getSimpleName() );
				logmsg.append(",").append(tradeNo);
				logmsg.append("/").append(tradeIdx);
				logmsg.append(",").append(tradeVern);
				ServerLogit.warn(logmsg, throwed);
			}
		} else {
			StringBuffer logmsg = new StringBuffer("消息调度");
			logmsg.append("[").append(tradeNo);
			logmsg.append("/").append(tradeIdx);
			logmsg.append(",").append(tradeVern);
			logmsg.append("]").append("调用已经过期");
			ServerLogit.warn(logmsg.toString());
		}
	}
	
	
	
	public ActionFuture fireNettyCall(ActionSupport action) {
		ActionFuture future = new ActionFuture(action);
		
		// 前置条件验证
		action.onActionVerify(action);
		if( ! action.isSuccess() ) {
			// A failed verification releases the latch with errno 0, so the action keeps its own
			// verify failure, and the call is never registered or sent.
			return future.raiseResult(0, true);
		}
		CALLMAP.put(future.getTradeIdx(), future);
		NettyClient.Service.fireNettyMessage(future);
		return future;
	}
	
}
