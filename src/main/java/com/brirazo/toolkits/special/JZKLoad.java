package com.brirazo.toolkits.special;

/**
 * ZooKeeper config loader, exposed as the Spring bean "appLoader" (WorkerEnv).
 */
public enum JZKLoad
{
	ZKLOAD;
}
