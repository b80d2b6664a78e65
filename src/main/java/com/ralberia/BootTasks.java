/*
 * Runs the framework's periodic housekeeping as one isolated worker. Each pass of loopAction
 * submits jobs to TaskCenter that report RPC state, refresh name-service configuration, publish
 * JVM snapshots and trigger the scheduled-task loader. Each job is gated by a config switch or by
 * the loop counter. The jobs run through TaskCenter.executeTask, so the synchronized methods only
 * serialize the submission, not the work.
 */
package com.ralberia;

import com.brirazo.manage.metrics.object.TaskSpin;
import com.brirazo.pthread.ITaskWork;
import com.brirazo.pthread.TaskCenter;
import com.brirazo.pthread.crontab.SchedLoad;
import com.brirazo.toolkits.special.JMonite;
import com.brirazo.toolkits.sunjvm.JConfig;
import com.brinotra.logger.ServerLogit;
import com.brinotra.rpcjson.lookup.NSLookup;
import com.brinotra.service.rpcjson.hosted.kernal.RPCCenter;

public class BootTasks extends WorkerTask
{
	private static final BootTasks boot = new BootTasks(); 

	public static void startTask()
	{
		boot.setInterval(5000);
		boot.startIsolate("*/5");
		
		return;
	}
	
	public	String 		schedGroup()
	{
		return null;
	}
	
	/**
	 * loop picks the cadence: rpcReport and jobTrigger run on every pass, rpcConfig on even loops,
	 * jvmReport on multiples of 6 and the trace on multiples of 12. For example, loop 12 runs all
	 * five, while loop 3 runs only rpcReport and jobTrigger.
	 */
	@Override
	protected final void 	loopAction(WorkerEnv ctx , long loop) throws Exception, Error 
	{
		rpcReport();
		
		if ( loop % 2 == 0)
			rpcConfig();
		
		if ( loop % 6 == 0)
			jvmReport();
		
		if ( loop % 1 == 0)
			jobTrigger();
		
		if ( loop % 12 == 0)
		{
			ServerLogit.trace("BootTask Is Running In Mode Daemon .........");
		}
	}	
	
	public void fillDetail(StringBuffer argu)
	{
		argu.append("SPRING-BOOT-TASKING");
	}	
	
	public 		final synchronized void jvmReport()
	{
		JMonite		jm = JMonite.MONITE;
		if ( jm.isActive() )
		{
			TaskCenter.executeTask(new ITaskWork()
			{
				public void taskProcess(TaskSpin.TaskStats info) throws Error, Throwable 
				{
					JMonite.MONITE.doReport();
				}
			}, "frmwk-snapshot-report");
		}
	}	
	
	public 		final synchronized void rpcConfig()
	{
		if ( JConfig.isEnable("global.rpcrpc") )
		{
			TaskCenter.executeTask(new ITaskWork()
			{
				public void taskProcess(TaskSpin.TaskStats info) throws Error, Throwable 
				{
					NSLookup.MANAGER.doFetch(System.currentTimeMillis());
				}
			}, "frmwk-nslookup-config");
		}
	}
	
	public 		final synchronized void rpcReport()
	{
		if ( JConfig.isEnable("service.alpha") )
		{
			TaskCenter.executeTask(new ITaskWork()
			{
				public void taskProcess(TaskSpin.TaskStats info) throws Error, Throwable 
				{
					NSLookup.MANAGER.doReport(RPCCenter.CENTER.getReport());
				}
			}, "frmwk-nslookup-report");
		}
	}
	
	public 		final synchronized void jobTrigger()
	{
		SchedLoad	sl = TaskCenter.CENTER.getLoader();
		
		TaskCenter.executeTask(sl, "frmwk-trigging-tasking");
	}	
}
