package com.brirazo.tdbtask;

import com.brirazo.ShareLogit;
import com.brirazo.pthread.TaskCenter;
import com.brirazo.pthread.TaskJobbing;
import com.brirazo.toolkits.sunjvm.JOption;

/**
 * Hooks the registered task list into TaskCenter. With no task table, the list comes from the
 * option "tdbtask.tasks" = "id=class,id=class", each class giving its static maker field.
 */
public enum TaskRegist
{
	TR;
	
	public void		hookup()
	{
		String		list = JOption.OPTION.getEnv("tdbtask.tasks");
		int			count = 0;
		
		if ( list != null )
			for (String item : list.split(","))
			{
				String[]	pair = item.trim().split("=", 2);
				if ( pair.length < 2 )
					continue;
				try
				{
					Object		maker = Class.forName(pair[1].trim()).getField("maker").get(null);
					TaskCenter.CENTER.regist(pair[0].trim(), (TaskJobbing.Maker)maker);
					count++;
				}
				catch (ReflectiveOperationException | ClassCastException e)
				{
					ShareLogit.error("任务登记无效[" + item + "]", e);
				}
			}
		ShareLogit.print("任务登记挂接完成,任务数=" + count);
	}
}
