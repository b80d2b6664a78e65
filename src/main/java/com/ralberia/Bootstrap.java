/*
 * Single enum instance that boots the process in two steps. Building THEONE on its first use loads
 * config and logging and sets up name lookup, RPC and task registration. It also optionally starts
 * Jetty, configures the Oracle and MetaQ links and the Netty, Netty-client and Alpha components,
 * and reads the main server config. bootSystem then starts the periodic tasks and each collected
 * component in order. fireStage records each stage and runs the plugins that ask for it.
 */
package com.ralberia;

import com.brirazo.AppShare;
import com.brirazo.ShareLogit;
import com.brirazo.clstype.JXMLDat;
import com.brirazo.orcl123.OracleLink;
import com.brirazo.pthread.TaskCenter;
import com.brirazo.tdbtask.TaskRegist;
import com.brirazo.toolkits.TimeUtil;
import com.brirazo.toolkits.special.JSpring;
import com.brirazo.toolkits.sunjvm.JConfig;
import com.brinotra.Component;
import com.brinotra.rpcjson.lookup.NSLookup;
import com.brinotra.service.rpcjson.AlphaServer;
import com.brinotra.service.rpcjson.hosted.kernal.RPCCenter;
import com.brinotra.service.tcpnetty.NettyClient;
import com.brinotra.service.tcpnetty.NettyServer;
import com.brinotra.service.tcpnetty.funcmgr.BusiCenter;
import com.brinotra.taobao.metaq.MetaQLink;
import com.ralberia.enhanced.JoddSFP;
import com.ralberia.phasework.AbcStage;
import com.ralberia.phasework.NextResult;
import com.ralberia.phasework.PhaseWork;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import jodd.util.StringUtil;

import org.springframework.context.annotation.Bean;

public enum Bootstrap 
{
	THEONE("系统启动唯一控制器");
	
	/**
	 * Components in the order they were added; bootSystem starts them in this order.
	 */
	List<Component>			bootList;
	List<PhaseWork>			bootPlug;
	
	HashSet<String>			bootHash;
	
	/**
	 * Parsed server-conf.xml; it stays null when that file is blank, and plugins then receive
	 * null.
	 */
	private	JXMLDat 		bootCfg;
	private	WorkerEnv		bootEnv;
	private AbcStage		bootStage;
		
	@SuppressWarnings("unused")
	private Bootstrap(String v)
	{
		// This fires before the fields below are set, so bootPlug is still null and fireStage only
		// records the stage and prints the track lines.
		fireStage(AbcStage.Inited);
		
		JoddSFP.intercept();
		
		bootEnv = new WorkerEnv();	
		bootList = new LinkedList<Component>();
		bootPlug = new LinkedList<PhaseWork>();
		bootHash = new HashSet<String>();
		
		String		root = "/com/boot";
		
		
		JConfig.loadConfig();
		JConfig.CONFIG.configLogger(root);
		
		NSLookup.MANAGER.configure(null);
		RPCCenter.CENTER.configure(null);	
		TaskRegist.TR.hookup();
		
		JSpring.SPRING.getName();
		
		if ( JConfig.isEnable("global.webjvm") )
		{
			WorkerWeb		ww = new WorkerWeb();
			ww.startJetty(null);
		}
			
		
		{
			String				lc = null;
			JXMLDat				lo = null;
			String				lf = "/linked-conf.xml";
			
			lc = JConfig.finalStrCfg(lf);
			
			// A blank linked-conf.xml logs an error and skips both link setups, rather than
			// stopping the boot.
			if ( StringUtil.isBlank(lc) )
			{
				StringBuffer		bs = new StringBuffer("连接器");
				bs.append("配置文件(" + lf);
				bs.append(")无效");
				
				ShareLogit.error(bs);
			}
			else
			{
				lo = JXMLDat.parse(lc);
				
				if ( JConfig.isEnable("feature.oracle") )
				{
					// Each enabled feature is configured from its own node of linked-conf.xml and
					// then marked done with doneConfig.
					OracleLink.MANAGER.configure(lo.getNode("link-oracle"));
					JConfig.doneConfig("feature.oracle");
				}
				
				if ( JConfig.isEnable("feature.metaq3") )
				{
					MetaQLink.MANAGER.configure(lo.getNode("link-metaq3"));
					JConfig.doneConfig("feature.metaq3");
				}
			}
		}
		
		fireStage(AbcStage.Context);
		
		if ( JConfig.isEnable("service.netty") )
		{
			this.addObject(NettyServer.Service);
			
			if ( true )
			{
				// The Netty server's business actions are configured from action-conf.xml.
				BusiCenter.CENTER.configure(JConfig.finalXmlCfg("/action-conf.xml"));
				
				JConfig.doneConfig("service.netty");
			}
		}
		
		// The client (nettyc-conf.xml) starts after the server, so it can call this process's own.
		if ( JConfig.isEnable("service.nettyc") )
		{
			this.addObject(NettyClient.Service);
			
			JConfig.doneConfig("service.nettyc");
		}
		
		if ( JConfig.isEnable("service.alpha") )
		{
			this.addObject(AlphaServer.Service);
			
			if ( true )
			{
				AlphaServer.Service.defaultConfig();
				
				JConfig.doneConfig("service.alpha");
			}
		}		
		
		if ( true )
		{
			{
				String				lc = null;
				String				mf = "/server-conf.xml";
				
				lc = JConfig.finalStrCfg(mf);
				
				if ( StringUtil.isBlank(lc) )
				{
					StringBuffer		bs = new StringBuffer("主应用");
					bs.append("配置文件(" + mf);
					bs.append(")无效");
					
					ShareLogit.error(bs);
				}
				else
				{
					this.bootCfg = JXMLDat.parse(lc);
				}
			}			
			
			
			// TaskCenter and the "tasking" scheduler are set up last, just before the Prepared
			// stage fires.
			TaskCenter.CENTER.configure(null);
			AppShare.SHARE.newSched("tasking", 5);
		}
		
		
		fireStage(AbcStage.Prepared);
	}
	
	/**
	 * Does nothing itself; calling it forces THEONE to be built, which runs the whole constructor
	 * sequence.
	 */
	public	final	void	prepare()
	{
		return;
	}
	
	@Bean(name="context")
	public	 WorkerEnv		getBootEnv()
	{
		return bootEnv;
	}
	
	public	AbcStage		getBootStage()
	{
		return bootStage;
	}
	
	/**
	 * Null is ignored. Otherwise defaultConfig runs immediately, while startComponent waits for
	 * bootSystem.
	 */
	public	void		addObject(Component newone)
	{
		Class<?>		clazz = null;
		
		if ( newone == null )
			return;
		
		clazz = newone.getClass();
		
		bootList.add(newone);
		newone.defaultConfig();
		
		ShareLogit.print("配置BOOT功能服务组件[" + clazz.getName() + "]");
	}	
	
	/**
	 * Null plugins are ignored. Inited, Context and Prepared fire while THEONE is being built, before
	 * any caller can get here, so a caller's plugin runs at Recovered or ReadyDone (bootSystem).
	 */
	public	void		addPlugin(PhaseWork plugin)
	{
		Class<?>		clazz = null;
		
		if ( (plugin == null) || (bootPlug == null) )
			return;
		
		clazz = plugin.getClass();
		
		bootPlug.add(plugin);
		
		ShareLogit.print("添加启动框架扩展[" + clazz.getName() + "]");
		
		return;
	}
		
	/**
	 * Recovered plugins run before any periodic task or component starts, and ReadyDone plugins
	 * only after every component's startComponent has returned.
	 */
	public	void 		bootSystem(WorkerOpt opt)
	{
		fireStage(AbcStage.Recovered);
		
		BootTasks.startTask();
		KafkaTask.startTask();
		
		for (Component 	com: bootList)
		{					
			Class<?>			clazz = com.getClass();
			
			ShareLogit.print("开始启动BOOT功能组件[" + clazz.getName() + "]");
			com.startComponent();
			ShareLogit.print("启动BOOT功能组件完成[" + clazz.getName() + "]");
		}
		
		fireStage(AbcStage.ReadyDone);
	}	
	
	/**
	 * For each plugin, doWhen names the stage it wants. On a match, doWork is repeated while it
	 * answers Retry, with TimeUtil.block(1000) between calls. Next leaves the loop, Exit stops the
	 * JVM with status -1, and Halt logs and calls TimeUtil.block(). An exception from a plugin is
	 * logged and followed by TimeUtil.block() before the next plugin.
	 */
	void			fireStage(AbcStage staging)
	{	
		bootStage = staging;
		
		ShareLogit.print("BOOT当前启动阶段[" + staging + "]@" + Bootstrap.class.getName());
		
		if ( staging == AbcStage.Inited )
		{
			System.out.println("[Track] Boot System At[" + TimeUtil.getDateTime() + "]" + "@" + Bootstrap.class.getName());	
			System.err.println("[Track] Boot System At[" + TimeUtil.getDateTime() + "]" + "@" + Bootstrap.class.getName());
		}
		
		// Null only during the Inited call made from the constructor.
		if ( bootPlug == null )
			return;
		
		for (PhaseWork plugin:bootPlug)
		{
			try
			{
				AbcStage		expct = plugin.doWhen(this.bootCfg, this);
				Class<?>		clazz = plugin.getClass();				
				
				if ( expct == staging )
				{
					NextResult		goon = NextResult.Retry;

					while ( goon == NextResult.Retry )
					{
						goon = plugin.doWork(this.bootCfg, this);
							
						if ( goon == NextResult.Halt )
						{
							ShareLogit.error("启动框架扩展[Halt][" + staging + "," + clazz.getName() + "]");
							TimeUtil.block();
						}
						
						if ( goon == NextResult.Exit )
						{
							ShareLogit.error("启动框架扩展[Exit][" + staging + "," + clazz.getName() + "]");
							System.exit(-1);
						}
						
						if ( goon == NextResult.Next )
						{
							ShareLogit.print("启动框架扩展[Next][" + staging + "," + clazz.getName() + "]");
							continue;
						}
						
						TimeUtil.block(1000);
						ShareLogit.print("启动框架扩展[Retry][" + staging + "," + clazz.getName() + "]");										
					}
				}
			}
			catch(Exception e)
			{
				Class<?>		clazz = plugin.getClass();				
				ShareLogit.error("启动框架扩展组件异常[阶段=" + staging + "," + clazz.getName() + "]",e);
				TimeUtil.block();
			}			
		}	
	}
}
