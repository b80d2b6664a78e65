/*
 * Runs a caller-supplied database task on one of two targets: a single pooled Oracle connection
 * (OraAnyProcess) or a link cluster (OraCAnyProcess). If the target is unavailable or the task
 * throws, the failure is logged and an error code and message are written into the response. The
 * abstract XML, binary and JSON classes supply writeError for each response format and leave
 * onProcess to subclasses. Each withOracle returns true only when onProcess finished without
 * throwing. printException logs a failed call using the request's trade header and a dump of the
 * response bytes.
 */
package com.brinotra.service.tcpnetty.funcmgr.toolkit;

import com.brirazo.clstype.JSONDat;
import com.brirazo.clstype.JXMLDat;
import com.brirazo.orcl123.LinkCluster;
import com.brirazo.orcl123.OracleLink;
import com.brirazo.orcl123.driver.oracle.OraConnect;
import com.brirazo.orcl123.driver.oracle.OraProvider;
import com.brirazo.toolkits.ViewUtil;
import com.brinotra.FrmwkCode;
import com.brinotra.action.ActionHeader;
import com.brinotra.action.ActionMessage;
import com.brinotra.logger.ServerLogit;

/**
 * 功能函数库使用类
 * 功能函数库集团
 * */
public final class ActionUtil{
	
	/**业务数据库存取操作接口*/
	public interface OraCAnyProcess<TYPE>{
		/**执行数据库访问,请求数据和响应数据为同一个数据类型*/
		public void onProcess(LinkCluster cluster,TYPE reqdata,TYPE ansdata);
		
		/**写入通配的错误信息*/
		public void writeError(int errno,String errmsg,TYPE ansdata);
	}
	
	/**业务数据库存取操作接口*/
	public interface OraAnyProcess<TYPE>{
		/**执行数据库访问,请求数据和响应数据为同一个数据类型*/
		public void onProcess(OraConnect connect,TYPE reqdata,TYPE ansdata);
		
		/**写入通配的错误信息*/
		public void writeError(int errno,String errmsg,TYPE ansdata);
	}
	
	/**写入XML数据类型响应的数据库操作实现*/
	public static abstract class OraXmlProcess implements OraAnyProcess<JXMLDat>{

		/**
		 * An existing head node is reused, so a response that already has one gets errno and
		 * errmsg attributes added to it rather than a second head.
		 */
		public void writeError(int errno, String errmsg, JXMLDat xmldat) {
			if(!xmldat.hasPath("head")){
				xmldat.addNode("head");
			}
			JXMLDat errhead = xmldat.getNode("head");
			errhead.setAttr("errno", errno);
			errhead.setAttr("errmsg", errmsg);
		}
	}
	
	/**写入BIN数据类型响应的数据库操作实现*/
	public static abstract class OraBinProcess implements OraAnyProcess<ActionMessage>{
		/**
		 * Writes the code and then the message at the current write position, so a reader sees an
		 * int followed by a string.
		 */
		public void writeError(int errno, String errmsg, ActionMessage ansdata) {
			ansdata.writeInt(errno);
			ansdata.writeStr(errmsg);
		}
	}
	
	/**写入JSON数据类型响应的数据库操作实现*/
	public static abstract class OraJSONProcess implements OraAnyProcess<JSONDat>{
		/**
		 * Unlike the XML variant, this does not check for an existing head before calling newNode.
		 */
		public void writeError(int errno, String errmsg, JSONDat jsondat) {
			JSONDat errhead = jsondat.newNode("head");
			errhead.setValue("errno", errno);
			errhead.setValue("errmsg", errmsg);
		}
	}
	
	/**写入XML数据类型响应的数据库操作实现*/
	public static abstract class OraCXmlProcess implements OraCAnyProcess<JXMLDat>{
		public void writeError(int errno, String errmsg, JXMLDat xmldat) {
			if(!xmldat.hasPath("head")){
				xmldat.addNode("head");
			}
			JXMLDat errhead = xmldat.getNode("head");
			errhead.setAttr("errno", errno);
			errhead.setAttr("errmsg", errmsg);
		}
	}
	
	/**写入BIN数据类型响应的数据库操作实现*/
	public static abstract class OraCBinProcess implements OraCAnyProcess<ActionMessage>{
		public void writeError(int errno, String errmsg, ActionMessage ansdata) {
			ansdata.writeInt(errno);
			ansdata.writeStr(errmsg);
		}
	}
	
	/**写入JSON数据类型响应的数据库操作实现*/
	public static abstract class OraCJSONProcess implements OraCAnyProcess<JSONDat>{
		public void writeError(int errno, String errmsg, JSONDat jsondat) {
			JSONDat errhead = jsondat.newNode("head");
			errhead.setValue("errno", errno);
			errhead.setValue("errmsg", errmsg);
		}
	}
	
	/**执行数据库操作,并输出数据库访问错误日志*/
	public static final <T> boolean withOracle(OraAnyProcess<T> proc,T reqdata,T ansdata){
		// Uses the provider name "server".
		return withOracle(proc,"server", reqdata, ansdata);
	}
	
	/**执行数据库操作,并输出数据库访问错误日志*/
	public static final <T> boolean withOracle(OraCAnyProcess<T> proc,T reqdata,T ansdata){
		// Uses "server" as the cluster group id.
		return withOracle(proc,"server", reqdata, ansdata);
	}
	
	/**功能函数调用异常,当前为空实现,不抛出异常
	 * @param message 异常信息
	 */
	public static final void raiseException(String message){
		
	}
	
	/**执行数据库操作,并输出数据库访问错误日志*/
	public static final <T> boolean withOracle(OraAnyProcess<T> proc,String provid,T reqdata,T ansdata){
		OraProvider provider = null;
		OraConnect connect = null;
		// The lookup sits outside the try, so anything it throws reaches the caller instead of
		// being logged and written here.
		provider = OracleLink.MANAGER.findProvider(provid);
		try{
			// connect stays null if requestConnect returns null or throws, so the finally block
			// releases only a connection that was actually obtained.
			connect = provider.requestConnect();
			if(connect != null){ 
				proc.onProcess(connect,reqdata,ansdata);
				return true;
			}
			//申请数据库服务失败 ,记录提示信息
			StringBuffer logmsg = new StringBuffer("");
			logmsg.append("申请数据库服务当前不可用,");
			logmsg.append(provider.providerInfo());
			ServerLogit.warn(logmsg.toString());
			//向请求返回信息写入错误原因
			if(ansdata != null){
				// NO_DBMS marks a connection that could not be obtained; ERR_DBMS is used instead
				// when the work itself throws.
				int errno = FrmwkCode.NO_DBMS;
				String errmsg = FrmwkCode.errnoExplain(errno);
				proc.writeError(errno, errmsg, ansdata);
			}
			return false;
		}catch(Throwable throwed){
			//业务逻辑出现异常
			StringBuffer logmsg = new StringBuffer("");
			logmsg.append("执行数据库逻辑出现异常"); 
			// Throwable is caught, so an Error from onProcess is also logged, turned into ERR_DBMS
			// and reported as false.
			ServerLogit.error(logmsg,throwed);
			if(ansdata != null){
				int errno = FrmwkCode.ERR_DBMS;
				String errmsg = FrmwkCode.errnoExplain(errno);
				proc.writeError(errno, errmsg, ansdata);
			}
			return false;
		}finally{
			// Runs on every exit path, including the success return, so the connection is given
			// back after onProcess finishes.
			if(connect != null){ connect.release();
			}
		}
	}
	
	/**执行数据库操作,并输出数据库访问错误日志*/
	public static final <T> boolean withOracle(OraCAnyProcess<T> proc,String clsid,T reqdata,T ansdata){
		LinkCluster cluster = null;
		try{
			cluster = OracleLink.MANAGER.getCluster();
			// A missing group is rejected only when clsid is non-null; a null clsid goes straight
			// to onProcess with the cluster.
			if(!cluster.existGroup(clsid) && clsid != null){
				//集群分组没有定义 ,记录提示信息
				StringBuffer logmsg = new StringBuffer("");
				logmsg.append("执行数据库集群逻辑没有定义"); 
				logmsg.append("[CLS="+clsid+"]");
				ServerLogit.error(logmsg.toString());
				//向请求返回信息写入错误原因
				if(ansdata != null){
					int errno = FrmwkCode.NO_DBMS;
					String errmsg = FrmwkCode.errnoExplain(errno);
					proc.writeError(errno, errmsg, ansdata);
				}
				return false;
			}
			// onProcess receives the whole cluster, and nothing is released afterwards.
			proc.onProcess(cluster,reqdata,ansdata);
			return true;
		}catch(Throwable throwed){
			//业务逻辑出现异常
			StringBuffer logmsg = new StringBuffer("");
			logmsg.append("执行数据库集群逻辑出现异常"); 
			ServerLogit.error(logmsg,throwed);
			if(ansdata != null){
				// A failure in getCluster also ends up here, because the lookup is inside the try.
				int errno = FrmwkCode.ERR_DBMS;
				String errmsg = FrmwkCode.errnoExplain(errno);
				proc.writeError(errno, errmsg, ansdata);
			}
			return false;
		}
	}
	
	/**功能函数调用异常输出
	 * @param reqdata 请求数据
	 * @param ansdata 响应数据
	 * @param throwed 抛出异常
	 * @return 打印信息
	 */
	public static final String printException(ActionMessage reqdata,ActionMessage ansdata,Throwable throwed){
		StringBuffer logmsg = null;
		// Both messages must be non-null; the request header supplies the trade number, index and
		// version for the log line.
		ActionHeader header = reqdata.getHeader();
		byte[] logarr = ansdata.viewArray(); 
		logmsg = new StringBuffer("服务端功能函数[");
		logmsg.append("["+header.getTradeNo());
		logmsg.append("/"+header.getTradeIdx());
		logmsg.append(","+header.getTradeVern()+"]");
		// For trade 100, index "A1" and version "1.0.0", the text reads
		// "服务端功能函数[[100/A1,1.0.0]异常", then a line break, then the inspected response bytes.
		logmsg.append("异常"+"\r\n"+ViewUtil.inspect(logarr));
		ServerLogit.error(logmsg.toString(),throwed);
		// Returns the same text that was logged.
		return logmsg.toString();
	}
}
