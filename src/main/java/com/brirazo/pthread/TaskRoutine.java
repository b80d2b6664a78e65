package com.brirazo.pthread;

import com.brirazo.ShareLogit;

/**
 * Periodic routine: after the delay, beforeAction once, then loopAction(ctx, 0,1,2,...) with
 * interval ms between the end of one loop and the start of the next, until stopRoutine.
 * Runs on its own thread (startIsolate) or on a pool thread (AppShare.schedRunnable).
 */
public abstract class TaskRoutine<T> implements Runnable
{
	private volatile long		interval = 1000L;
	private volatile long		delay = 0L;
	private volatile boolean	active = true;
	private volatile long		loops = 0L;
	
	public abstract String		schedGroup();
	
	protected abstract T		getContext();
	
	protected abstract void		loopAction(T ctx, long loop) throws Exception, Error;
	
	// hook run once before the first loop
	protected void				beforeAction(T ctx) throws Exception, Error
	{
	}
	
	public void					fillDetail(StringBuffer detail)
	{
		detail.append(getClass().getName()).append("[interval=").append(interval);
		detail.append(",delay=").append(delay).append(",loops=").append(loops);
		detail.append(active ? ",running]" : ",stopped]");
	}
	
	public TaskRoutine<T>		setInterval(long ms)
	{
		this.interval = ms;
		return this;
	}
	
	public TaskRoutine<T>		setDelay(long ms)
	{
		this.delay = ms;
		return this;
	}
	
	public void					startIsolate()
	{
		startIsolate(null);
	}
	
	// the tag only names the thread; the thread is not a daemon, so it keeps the JVM up
	public void					startIsolate(String tag)
	{
		String		cls = getClass().getName();
		String		name = "routine-" + cls.substring(cls.lastIndexOf('.') + 1) + (tag == null ? "" : "[" + tag + "]");
		Thread		thread = new Thread(this, name);
		
		thread.start();
	}
	
	public void					stopRoutine()
	{
		this.active = false;
	}
	
	@Override
	public void					run()
	{
		String		name = getClass().getName();
		T			ctx = null;
		
		try
		{
			if ( delay > 0 )
				Thread.sleep(delay);
			ctx = getContext();
			beforeAction(ctx);
		}
		catch (Throwable e)
		{
			ShareLogit.error("例程启动失败[" + name + "]", e);
			active = false;
		}
		
		for (long n = 0; active; n++)
		{
			try
			{
				loopAction(ctx, n);
			}
			catch (Throwable e)
			{
				ShareLogit.error("例程循环异常[" + name + ",loop=" + n + "]", e);
			}
			loops = n + 1;
			
			try
			{
				if ( active )
					Thread.sleep(interval);
			}
			catch (InterruptedException e)
			{
				active = false;
			}
		}
		ShareLogit.print("例程结束[" + name + ",loops=" + loops + "]");
	}
}
