/*
 * Unit of work that TaskCenter.executeTask runs, given the TaskStats for its name.
 */
package com.brirazo.pthread;

import com.brirazo.manage.metrics.object.TaskSpin;

public interface ITaskWork
{
	void taskProcess(TaskSpin.TaskStats info) throws Error, Throwable;
}
