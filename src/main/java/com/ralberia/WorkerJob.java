/*
 * Base for jobs whose context is always the bootstrap environment.
 */
package com.ralberia;

import com.brirazo.pthread.TaskJobbing;

public abstract class WorkerJob extends TaskJobbing< WorkerEnv >{
	@Override protected final WorkerEnv getContext(){ return Bootstrap.THEONE.getBootEnv(); }
}
