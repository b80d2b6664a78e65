/*
 * Holds storage engine settings with fixed defaults, of which only timeSwitch can be changed.
 */
package com.brinotra.service.tfengine;

/**
 * 存储引擎配置
 */
public final class TFConfig {
	
	private int chunkPadd = -1;
	private int chunkSize = 0x400;	// 1024
	private int timeSwitch = 120;	// 120m
	private int flushTimeGap = 100; // 100ms
	private int flushCountGap = 1000; // 1000条
	
	public final int getChunkSize() {
		return chunkSize;
	}
	
	public final int getChunkPadd() {
		return chunkPadd;
	}
	
	public final int getTimeSwitch() {
		return timeSwitch;
	}
	
	public void setTimeSwitch(int timeSwitch) {
		this.timeSwitch = timeSwitch;
	}
	
	public final int getFlushTimeGap() {
		return flushTimeGap;
	}
	
	public final int getFlushCountGap() {
		return flushCountGap;
	}
	
	/**
	 * The copy carries only timeSwitch, and the other fields keep their defaults. FileStore keeps
	 * such a copy, so later changes here do not reach it.
	 */
	public final TFConfig duplicate() {
		TFConfig copy = new TFConfig();
		copy.timeSwitch = timeSwitch;
		return copy;
	}
	
}
