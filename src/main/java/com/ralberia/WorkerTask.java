/*
 * Base for task routines that always run against the bootstrap's shared environment.
 */
package com.ralberia;

import com.brirazo.pthread.TaskRoutine;

public abstract class WorkerTask extends TaskRoutine<WorkerEnv>{
	/**
	 * Final, so subclasses cannot supply a different context.
	 */
	@Override protected final WorkerEnv getContext(){ return Bootstrap.THEONE.getBootEnv();}
}
