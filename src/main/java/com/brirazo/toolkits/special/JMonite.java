/*
 * doReport builds one log line of heap and non-heap usage, thread counts and the deadlock count,
 * then lists each thread tracked by AppShare with its state. Tracked threads that are BLOCKED or
 * in the JVM's deadlock list go to alarm, which builds a JSON record with lock details and an
 * expiry and offers it to the shared ThreadRept queue. Oracle pool and RPC counters are appended
 * as JSON before the whole text is printed. isActive reads the global.monite option; doReport does
 * not check it itself.
 */
package com.brirazo.toolkits.special;

import com.brirazo.AppShare;
import com.brirazo.ShareLogit;
import com.brirazo.clstype.JSONDat;
import com.brirazo.clstype.jsonops.JSONDo;
import com.brirazo.metrics.XRPCSpin;
import com.brirazo.orcl123.OracleLink;
import com.brirazo.toolkits.sunjvm.JGlobal;
import com.brirazo.toolkits.sunjvm.JOption;
import com.ralberia.ThreadRept;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * JVM snapshot report (heap, threads). A tracked thread found BLOCKED or deadlocked also gives
 * an alarm record in ThreadRept.Queue, which KafkaTask sends while it is still valid.
 */
public enum JMonite
{
	MONITE;
	
	/**
	 * 5 * 60 * 1000 = 300000 ms, added to the alarm time to give its expiry.
	 */
	static final long		ALARM_VALID = 5 * 60 * 1000L;
	/**
	 * Sizes are integer-divided by this, so they show as whole MiB rounded down: 1572864 bytes
	 * shows as 1.
	 */
	static final long		MB = 1024 * 1024L;
	
	/**
	 * On unless global.monite is set to something other than true/1/yes/on.
	 */
	public boolean isActive()
	{
		String		key = "global.monite";
		
		// Unset means on; once set, only the JOption truth words count, so "false" or any other
		// text turns it off.
		return JOption.OPTION.getEnv(key) == null || JOption.OPTION.boolEnv(key);
	}
	
	public void doReport()
	{
		MemoryMXBean		mem = ManagementFactory.getMemoryMXBean();
		ThreadMXBean		thd = ManagementFactory.getThreadMXBean();
		MemoryUsage			heap = mem.getHeapMemoryUsage();
		MemoryUsage			nonh = mem.getNonHeapMemoryUsage();
		List<Thread>		tracked = AppShare.SHARE.getThreads().tracked();
		// Null when no thread is deadlocked, hence the check below; the ids go into a set for a
		// lookup per tracked thread.
		long[]				locked = thd.findDeadlockedThreads();
		Set<Long>			deadset = new HashSet<Long>();
		StringBuffer		bs = new StringBuffer("JVM快照[");
		
		if ( locked != null )
		{
			for (long id : locked)
				deadset.add(id);
		}
		
		bs.append("node=").append(JGlobal.appNode());
		// Used/committed/max; when the max is undefined getMax returns -1, which prints as 0 after
		// the division.
		bs.append(",heap=").append(heap.getUsed() / MB).append("/").append(heap.getCommitted() / MB);
		bs.append("/").append(heap.getMax() / MB).append("MB");
		bs.append(",nonheap=").append(nonh.getUsed() / MB).append("MB");
		bs.append(",threads=").append(thd.getThreadCount());
		bs.append(",daemon=").append(thd.getDaemonThreadCount());
		bs.append(",peak=").append(thd.getPeakThreadCount());
		// Counts every deadlocked thread in the JVM, tracked or not.
		bs.append(",deadlocked=").append(deadset.size());
		bs.append(",tracked=").append(tracked.size()).append("]");
		
		for (Thread t : tracked)
		{
			// The state is read once here; alarm reads it again, and the thread may have moved on
			// in between.
			Thread.State	st = t.getState();
			boolean			dead = deadset.contains(t.getId());
			
			bs.append("\n\t").append(t.getName()).append("=").append(st);
			
			// A thread both deadlocked and BLOCKED raises a single alarm, typed as deadlock.
			if ( dead || st == Thread.State.BLOCKED )
				alarm(thd.getThreadInfo(t.getId()), t, dead);
		}
		
		// counters of the Oracle pools and the RPC calls (DataSpin)
		JSONDat		spins = new JSONDat();
		// Both counter sets are written into child nodes "oracle" and "rpc" of one JSON document.
		OracleLink.MANAGER.getSpiner().makeData(spins.newNode("oracle"));
		new XRPCSpin().makeData(spins.newNode("rpc"));
		bs.append("\n\tspins=").append(JSONDat.export(spins));
		
		ShareLogit.print(bs);
	}
	
	void alarm(ThreadInfo info, Thread t, boolean dead)
	{
		long		now = System.currentTimeMillis();
		JSONDo		jd = new JSONDo();
		
		jd.setValue("type", dead ? "thread-deadlock" : "thread-blocked");
		jd.setValue("node", JGlobal.appNode());
		jd.setValue("suite", JGlobal.appSuite());
		jd.setValue("thread", t.getName());
		jd.setValue("state", String.valueOf(t.getState()));
		if ( info != null )
		{
			// Either value can be null when the thread waits on no lock or the lock has no owner.
			jd.setValue("lock", info.getLockName());
			jd.setValue("owner", info.getLockOwnerName());
		}
		jd.setValue("time", now);
		// Expiry is the alarm time plus 300000 ms.
		jd.setValue("valid", now + ALARM_VALID);
		
		ShareLogit.warn("线程告警[" + (dead ? "DEADLOCK" : "BLOCKED") + "," + t.getName() + "]");
		
		// Bounded queue: when nobody drains it (magent off) new alarms are dropped.
		if ( !ThreadRept.Queue.offer(jd) )
			ShareLogit.warn("告警队列已满,丢弃[" + t.getName() + "]");
	}
}
