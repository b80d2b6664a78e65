package com.brinotra.taobao.metaq;

public class QTopicStat 
{
	public	long			offset;
	public	long			maxOffset;
	public	long			minOffset;
	public	long			leftTodo;
	public	long			beenDone;
	
	/**
	 * Defaults: wait 100 ms (delay level 1, 1 s) before the next attempt, and skip errors.
	 */
	public	int				nextDelay = 100;
	public	boolean			skipError = true;

}
