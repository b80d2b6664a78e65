/*
 * Holds the node id and suite name, both computed once when the constant is built, and a running
 * flag that starts true and is cleared by a shutdown hook registered in the same constructor.
 */
package com.brirazo.toolkits.sunjvm;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Application identity (node id, suite name) and the running flag, cleared by a shutdown hook.
 */
public enum JGlobal
{
	GLOBAL;
	
	private final String		node;
	private final String		suite;
	/**
	 * volatile so the hook thread's write is seen by threads polling isRunning.
	 */
	private volatile boolean	running = true;
	
	JGlobal()
	{
		JOption		opts = JOption.OPTION;
		String		host;
		
		try
		{
			// The lookup fails when the host name cannot be resolved; then localhost is used.
			host = InetAddress.getLocalHost().getHostName();
		}
		catch (UnknownHostException e)
		{
			host = "localhost";
		}
		
		String		nv = opts.getEnv("global.app.node");
		String		sv = opts.getEnv("global.app.suite");
		
		// A blank option falls back to host@pid, so host web1 with pid 4312 gives web1@4312 and
		// two processes on one host differ.
		node = (nv == null || nv.trim().isEmpty()) ? host + "@" + ProcessHandle.current().pid() : nv.trim();
		suite = (sv == null || sv.trim().isEmpty()) ? "frmwk-server" : sv.trim();
		
		// The flag turns false only once JVM shutdown starts, while other hooks and threads may
		// still be running.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> running = false, "app-shutdown-flag"));
	}
	
	public static String appNode()
	{
		return GLOBAL.node;
	}
	
	public static String appSuite()
	{
		return GLOBAL.suite;
	}
	
	public static boolean isRunning()
	{
		return GLOBAL.running;
	}
}
