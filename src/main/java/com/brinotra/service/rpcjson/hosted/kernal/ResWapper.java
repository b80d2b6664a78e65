/*
 * Holds the outcome of one RPC invocation: the return value with its real type, or a Throwable,
 * plus the call id, the method name and a nanosecond timing window. doStart and doFinish record
 * System.nanoTime stamps, and nsTime, usTime and msTime derive the elapsed time from them, so
 * doFinish has to follow doStart for a meaningful value. toString builds a log block that prints
 * the cause when one is set and otherwise the return type and the JSON form of the value.
 */
package com.brinotra.service.rpcjson.hosted.kernal;

import com.alibaba.fastjson.JSON;
import com.brirazo.logging.Loggers;
import com.brirazo.toolkits.StrsUtil;

/**
 * 请求响应包装
 *
 */
public class ResWapper{
	private String method;
	private long tstart=0;
	private long tfinish=0;

	public Object rtn;// 返回值
	public Class<?> type;//真实返回类型
	public String call;//唯一性调用ID
	
	public Throwable cause;// 异常处理器

	/**
	 * getRtn
	 * @return
	 */
	public final Object getRtn() 		{return this.rtn;}
	public final String getCall()		{return this.call;}
	public final Throwable getCause()	{return this.cause;}

	/**
	 * set type
	 * @param cls
	 */
	public void setType(Class<?> cls) {this.type=cls;}
	
	/**
	 * 纳秒时间
	 * @return
	 */
	public final long nsTime() {
		// Both stamps start at 0, so before either call this gives 0; after only doStart it is
		// negative.
		return this.tfinish-this.tstart;
	}
	
	/**
	 * 微秒
	 * @return
	 */
	public final long usTime() {
		// Integer division truncates at each step, for example 2,345,678 ns gives 2345 us and then
		// 2 ms.
		return this.nsTime() / 1000;
	}
	
	/**
	 * 毫秒
	 * @return
	 */
	public final long msTime() {
		return this.usTime() / 1000;
	}
	
	/**
	 * 开始时间戳
	 * @return
	 */
	public final long timeStart() {return this.tstart;}
	
	/**
	 * 完成时间戳
	 * @return
	 */
	public final long timeFinish() {return this.tfinish;}
	
	/**
	 * start
	 */
	public final void doStart(){
		this.tstart=System.nanoTime();
	}
	
	/**
	 * end
	 */
	public final void doFinish(){
		this.tfinish=System.nanoTime();
	}
	
	/**
	 * getMethod
	 * @return
	 */
	public final String getMethod(){
		return this.method;
	}

	public void setRtn(Object o)	{this.rtn = o;}
	public void setCall(String call){this.call = call;}
	public void setCause(Throwable e){this.cause = e;}
	public void setMethod(String m)	{this.method = m;}

	@Override
	public String toString()
	{
		String cn=this.getClass().getName();
		StringBuilder tip = new StringBuilder();

		tip.append("rpc-call:call>=" + call +",");
		tip.append(System.currentTimeMillis() + "\r\n");
		tip.append(StrsUtil.padboth(100, cn, "-") + "\r\n");

		tip.append("method=").append(method).append(" ");
		tip.append("tstart(ns)=").append(tstart).append(" ");
		tip.append("tfinish(ns)=").append(tfinish).append(" ");
		tip.append("usage(ns,us,ms)=(" + this.nsTime()).
			append(",").
			append(this.usTime() + ",").
			append(this.msTime() + ")\r\n");

		// When cause is null, the else branch calls type.getName(), so setType has to have been
		// called for a successful result.
		if(cause != null)
			tip.append(Loggers.mergeData(cause) + "\r\n");
		else{
			tip.append(" return type=(").append(type.getName()).append(")");
			tip.append("\r\n ").append(JSON.toJSONString(rtn)).append("\r\n");
		}
		return tip.append(StrsUtil.padhead(100, "", "-")).toString();
	}
}
