package com.ralberia;

import com.alibaba.druid.support.http.StatViewServlet;
import com.brirazo.AppShare;
import com.brirazo.toolkits.sunjvm.JConfig;
import com.brirazo.toolkits.sunjvm.JOption;
import com.brinotra.logger.ServerLogit;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

public class WorkerWeb {
	private int port = 8123;
	private boolean configed;
	Map<String,Object> inner;
	public WorkerWeb(){
		final String jvmKey = "global.webjvm";
		final JOption OPTION = JOption.OPTION;
		configed = JConfig.isEnable( jvmKey );
		if(configed){
			final String portKey = "global.jetty.port";
			port = OPTION.intEnv(portKey,port);
			inner = new HashMap<>();
			inner.put("/druid/*", StatViewServlet.class);
		}
	}
	public boolean isConfiged(){ return configed; }
	public void addUri(String uri,Class<?> servlet){ this.inner.put(uri,servlet); }
	/**开启调用的方法**/
	public void startJetty(Map<String,Object> maps){
		if(maps != null){ inner.putAll(maps); }
		Server server = new Server(port);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		context.setContextPath("/");
		server.setHandler(context);
		for(String key : inner.keySet()){
			// Each map value must be a Class object; the cast throws for any other type, and
			// classes that are not Servlets are skipped without a log.
			Class<?> servletCls = (Class<?>)inner.get( key );
			if( Servlet.class.isAssignableFrom(servletCls)  ) {
				Class<? extends Servlet> servletType = (Class<? extends Servlet>)servletCls;
				context.addServlet(servletType, key.trim() );
				ServerLogit.info("添加URI映射["+key+"]=>"+servletCls.getName());
			}
		}
		try {
			server.start();
			ServerLogit.print("启动Http服务["+port+"]成功"+getClass().getName());
		} catch( Exception e){ 
			ServerLogit.error("启动Http服务["+port+"]过程发生异常->失败",e);
		}finally{
			// Runs whether or not start succeeded, and passes the qtp* pattern, which matches
			// Jetty's default QueuedThreadPool thread names, to addUntrack.
			AppShare.SHARE.getThreads().addUntrack("qtp*");
		}
	}
}
