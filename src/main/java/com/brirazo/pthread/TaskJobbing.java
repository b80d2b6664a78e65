package com.brirazo.pthread;

import java.util.function.Supplier;

/**
 * Job fired by TaskCenter's loader when its period has come round.
 */
public abstract class TaskJobbing<T>
{
	protected abstract T		getContext();
	
	protected abstract void		jobAction(T ctx) throws Exception, Error;
	
	public final void			fireJob() throws Exception, Error
	{
		jobAction(getContext());
	}
	
	/**
	 * Makes the job registered under an id, with its period (0 = every trigger).
	 */
	public static final class Maker
	{
		private final long								period;
		private final Supplier<? extends TaskJobbing<?>>	maker;
		
		public Maker(long period, Supplier<? extends TaskJobbing<?>> maker)
		{
			this.period = period;
			this.maker = maker;
		}
		
		public long				period()
		{
			return period;
		}
		
		public TaskJobbing<?>	make()
		{
			return maker.get();
		}
	}
}
