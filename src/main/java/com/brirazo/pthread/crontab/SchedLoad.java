package com.brirazo.pthread.crontab;

import com.brirazo.manage.metrics.object.TaskSpin;
import com.brirazo.pthread.ITaskWork;
import com.brirazo.pthread.TaskCenter;
import com.brirazo.pthread.TaskJobbing;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Executed on each trigger: hands every registered job whose time has come to TaskCenter.
 */
public class SchedLoad implements ITaskWork
{
	// triggers arrive through a pool, so a job due within this slack counts as due now
	private static final long	SLACK = 1000L;
	
	private static final class Plan
	{
		final TaskJobbing<?>	job;
		final long				period;
		long					next;
		
		Plan(TaskJobbing<?> job, long period)
		{
			this.job = job;
			this.period = period;
		}
	}
	
	private final Map<String, Plan>	plans = new LinkedHashMap<String, Plan>();
	
	// a job registered again under the same id replaces the old one
	public synchronized void	addJob(String id, TaskJobbing<?> job, long period)
	{
		plans.put(id, new Plan(job, period));
	}
	
	@Override
	public synchronized void	taskProcess(TaskSpin.TaskStats info) throws Error, Throwable
	{
		long		now = System.currentTimeMillis();
		
		for (Map.Entry<String, Plan> e : plans.entrySet())
		{
			Plan		plan = e.getValue();
			if ( plan.next > now + SLACK )
				continue;
			plan.next = now + plan.period;
			TaskCenter.executeTask(stats -> plan.job.fireJob(), e.getKey());
		}
	}
}
