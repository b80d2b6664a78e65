package com.brirazo.pthread;

import com.brirazo.AppShare;
import com.brirazo.ShareLogit;
import com.brirazo.clstype.JXMLDat;
import com.brirazo.manage.metrics.object.TaskSpin;
import com.brirazo.pthread.crontab.SchedLoad;
import com.brinotra.Configuable;

/**
 * Task registry and executor: works run on the "tasking" pool with per-name statistics,
 * registered jobs are fired by the loader on each trigger.
 */
public enum TaskCenter implements Configuable
{
	CENTER;
	
	private final SchedLoad		loader = new SchedLoad();
	private final TaskSpin		spin = new TaskSpin();
	
	/**
	 * Nothing in the tree hands a node here yet (Bootstrap passes null): the defaults stand.
	 */
	@Override
	public void			configure(JXMLDat config)
	{
		ShareLogit.print("任务中心使用默认配置");
	}
	
	public void			regist(String id, TaskJobbing.Maker maker)
	{
		loader.addJob(id, maker.make(), maker.period());
		ShareLogit.print("注册任务[" + id + "],周期=" + maker.period() + "ms");
	}
	
	public SchedLoad	getLoader()
	{
		return loader;
	}
	
	public static void	executeTask(ITaskWork work, String name)
	{
		TaskSpin.TaskStats	info = CENTER.spin.getInfo(name);
		
		AppShare.SHARE.schedRunnable("tasking", () -> {
			long		start = System.currentTimeMillis();
			boolean		ok = false;
			try
			{
				work.taskProcess(info);
				ok = true;
			}
			catch (Throwable e)
			{
				ShareLogit.error("任务执行失败[" + name + "," + info + "]", e);
			}
			finally
			{
				info.record(start, System.currentTimeMillis() - start, ok);
			}
		});
	}
}
