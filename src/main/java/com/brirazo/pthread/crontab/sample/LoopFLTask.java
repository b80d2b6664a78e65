package com.brirazo.pthread.crontab.sample;

import com.brirazo.ShareLogit;
import com.brirazo.pthread.TaskJobbing;

/**
 * Sample fast-loop job: period 0, so it runs on every trigger; its context is the fire time.
 */
public class LoopFLTask extends TaskJobbing<Long>
{
	public static final TaskJobbing.Maker	maker = new TaskJobbing.Maker(0L, LoopFLTask::new);
	
	private volatile long	last;
	
	@Override
	protected Long		getContext()
	{
		return System.currentTimeMillis();
	}
	
	@Override
	protected void		jobAction(Long ctx)
	{
		ShareLogit.print("LoopFLTask 快速循环执行,距上次=" + (last == 0 ? 0 : ctx - last) + "ms");
		last = ctx;
	}
}
