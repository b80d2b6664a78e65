package com.brirazo.pthread.crontab.sample;

import com.brirazo.ShareLogit;
import com.brirazo.pthread.TaskJobbing;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Sample job run every 10 s; its context is its own run counter.
 */
public class Loop10Task extends TaskJobbing<AtomicLong>
{
	public static final TaskJobbing.Maker	maker = new TaskJobbing.Maker(10 * 1000L, Loop10Task::new);
	
	private final AtomicLong	runs = new AtomicLong();
	
	@Override
	protected AtomicLong	getContext()
	{
		return runs;
	}
	
	@Override
	protected void			jobAction(AtomicLong ctx)
	{
		ShareLogit.print("Loop10Task 第" + ctx.incrementAndGet() + "次执行(每10秒)");
	}
}
