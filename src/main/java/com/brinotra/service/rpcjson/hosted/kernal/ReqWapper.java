/*
 * Carries one RPC request through the hosted layer: the resolved reflective Method, caller
 * address, service name and version, client credentials, remote method name, arguments with their
 * declared types, and the call and query identifiers. Values are written through plain setters
 * with no checks and read back through final getters. toString turns the whole request into a
 * multi-line log block, so defined must be set and paramTypes must hold at least as many entries
 * as params before it is called.
 */
package com.brinotra.service.rpcjson.hosted.kernal;

import com.alibaba.fastjson.JSON;
import com.brirazo.toolkits.StrsUtil;

import java.lang.reflect.Method;

/**
 * 通用数据传输空间
 *
 *
 */
public class ReqWapper {
	// 后台服务真实方法定义
	private Method defined;
	// 远程访问地址
	private String remote;
	// 客户端服务接口类
	private String service, version;
	// 接口类请求参数表
	private Object[] params; private Class<?>[] paramTypes;
	// 客户端代理编号,客户端代理口令,远程方法名,
	private String client, passwd, method, itfsign;
	// 唯一性调用ID,URI调用
	private String uri, call;
	

	/**
	 * 远程过程调用编码
	 * @return
	 */
	public final String getCall()	{return this.call;}
	/**
	 * getQuery
	 * @return
	 */
	public final String getQuery()	{return this.uri;}
	/**
	 * getClient
	 * @return
	 */
	public final String getClient() {return this.client;}
	/**
	 * getPasswd
	 * @return
	 */
	public final String getPasswd() {return this.passwd;}
	/**
	 * remote
	 * @return
	 */
	public final String getRemote() {return this.remote;}
	/**
	 * getMethod
	 * @return
	 */
	public final String getMethod() {return this.method;}
	/**
	 * defined
	 * @return
	 */
	public final Method getDefined(){return this.defined;}
	/**
	 * service
	 * @return
	 */
	public final String getService(){return this.service;}
	/**
	 * version
	 * @return
	 */
	public final String getVersion(){return this.version;}
	/**
	 * 授权接口
	 * @return
	 */
	public final String getItfsign(){return this.itfsign;}
	/**
	 * 调用参数
	 * @return
	 */
	public final Object[] getParam(){return this.params;}
	/**
	 * 参数类型
	 * @return
	 */
	public final Class<?>[] getTypes(){return this.paramTypes;}

	/**
	 * The query value is kept in the field uri, so getQuery and setQuery read and write uri.
	 */
	public void setQuery(String query) {this.uri = query;}
	public void setCall(String call)	{this.call =call;}
	public void setRemote(String remote){this.remote=remote;}
	public void setClient(String client){this.client=client;}
	public void setPasswd(String passwd){this.passwd=passwd;}
	public void setMethod(String method){this.method=method;}
	public void setDefined(Method d)	{this.defined=d;}
	public void setService(String s)	{this.service=s;}
	public void setVersion(String v)	{this.version=v;}
	public void setItfsign(String i)	{this.itfsign=i;}
	public void setParam(Object[] o)	{this.params = o;}
	public void setTypes(Class<?>[] c)	{this.paramTypes = c;}

	/**
	 * toString
	 */
	final public String toString()
	{
		String cn = this.getClass().getName();
		StringBuilder tip = new StringBuilder();

		// The header line joins the call id with the current wall-clock milliseconds, then adds a
		// banner built from the class name with StrsUtil.padboth at width 100 using "-".
		tip.append("rpc-call:call>=" + call +",");
		tip.append(System.currentTimeMillis() + "\r\n");
		tip.append(StrsUtil.padboth(100, cn, "-"));

		tip.append("\r\npeer=" + remote).append("  ");
		// The password is masked: null prints as empty and any other value prints as three
		// asterisks, so the stored secret never enters the log text.
		tip.append("auth=" + client + "/" + (passwd == null ? "" : "***") + " ");
		tip.append("serv=" + service + "[" + version + "]");
		
		tip.append("\r\n").append(method + "()").append(" def:");
		tip.append(defined.toGenericString()).append("\r\n");
		// paramTypes is read with the index of params, so the two arrays are treated as parallel;
		// each argument is serialized by fastjson, giving a line such as
		// param[0](java.lang.String) => "abc".
		for(int i=0;i<params.length; i++) {
			tip.append(" param["). append(i). append("]");
			tip.append("(").append(paramTypes[i].getName());
			String jsonp = JSON.toJSONString(params[i]);
			tip.append(") => ").append(jsonp + "\r\n");
		}
		return tip.append(StrsUtil.padhead(100, "", "-")).toString();
	}
}
