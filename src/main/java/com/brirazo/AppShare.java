package com.brirazo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Shared named thread pools and the thread tracker.
 */
public enum AppShare
{
	SHARE;
	
	private final Map<String, ScheduledExecutorService>	scheds = new ConcurrentHashMap<String, ScheduledExecutorService>();
	private final Threads		threads = new Threads();
	
	// creating a group that already exists keeps the first pool
	public	void		newSched(String group, int count)
	{
		scheds.computeIfAbsent(group, g -> makeSched(g, count));
	}
	
	// an unknown group gets a small pool of its own
	public	void		schedRunnable(String group, Runnable task)
	{
		scheds.computeIfAbsent(group, g -> makeSched(g, 2)).execute(task);
	}
	
	public	Threads		getThreads()
	{
		return threads;
	}
	
	private static ScheduledExecutorService makeSched(String group, int count)
	{
		AtomicInteger	seq = new AtomicInteger();
		
		ShareLogit.print("创建线程池[" + group + "],线程数=" + count);
		// daemon threads: pools never keep the JVM up on their own
		return Executors.newScheduledThreadPool(count, r -> {
			Thread		t = new Thread(r, group + "-" + seq.incrementAndGet());
			t.setDaemon(true);
			return t;
		});
	}
	
	/**
	 * Tracks the live threads of the JVM, leaving out names that match an untracked glob.
	 */
	public static class Threads
	{
		private final List<Pattern>	untrack = new CopyOnWriteArrayList<Pattern>();
		
		public	void		addUntrack(String glob)
		{
			untrack.add(Pattern.compile(("\\Q" + glob + "\\E").replace("*", "\\E.*\\Q")));
		}
		
		public	List<Thread>	tracked()
		{
			List<Thread>	live = new ArrayList<Thread>();
			
			next:
			for (Thread t : Thread.getAllStackTraces().keySet())
			{
				for (Pattern p : untrack)
					if ( p.matcher(t.getName()).matches() )
						continue next;
				if ( t.isAlive() )
					live.add(t);
			}
			return live;
		}
	}
}
