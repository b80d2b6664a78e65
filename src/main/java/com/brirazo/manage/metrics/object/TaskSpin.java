/*
 * Keeps one TaskStats per task name, made on first request and then reused. The counters are
 * atomic, so concurrent record calls never lose a run or failure count.
 */
package com.brirazo.manage.metrics.object;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Run statistics of the tasks executed by TaskCenter, one entry per task name.
 */
public class TaskSpin
{
	public static class TaskStats
	{
		private final AtomicLong	runs = new AtomicLong();
		private final AtomicLong	fails = new AtomicLong();
		private volatile long		lastTime;
		private volatile long		lastCost;
		
		public	void		record(long start, long cost, boolean ok)
		{
			runs.incrementAndGet();
			if ( !ok )
				fails.incrementAndGet();
			lastTime = start;
			lastCost = cost;
		}
		
		@Override
		public	String		toString()
		{
			return "runs=" + runs.get() + ",fails=" + fails.get() + ",last=" + lastTime + ",cost=" + lastCost + "ms";
		}
	}
	
	private final Map<String, TaskStats>	tasks = new ConcurrentHashMap<String, TaskStats>();
	
	public	TaskStats	getInfo(String name)
	{
		// computeIfAbsent returns the same instance for a name every time, so the statistics add
		// up across calls.
		return tasks.computeIfAbsent(name, k -> new TaskStats());
	}
}
