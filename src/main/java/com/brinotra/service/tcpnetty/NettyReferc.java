package com.brinotra.service.tcpnetty;

import com.brirazo.toolkits.StrsUtil;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Netty连接池空间
 *
 *
 */
public class NettyReferc {
	
	/**
	 * index is 1-based within one remote entry. retry counts consecutive failed connects since the
	 * last success.
	 */
	private int index,retry;
	private boolean active;
	private Channel channel;
	private Bootstrap refered;
	private String target, address;
	
	/**
	 * Compare-and-set guard that keeps connect attempts for this entry from overlapping.
	 */
	private AtomicBoolean locking;
	
	{
		retry = 0;
		this.locking = new AtomicBoolean(false);
	}
	
	/**
	 * getRetry
	 * @return
	 */
	public final int getRetry() {
		return this.retry;
	}
	
	/**
	 * isLocked
	 * @return
	 */
	public final boolean isLocked() {
		return this.locking.get();
	}
	
	/**
	 * 获取Channel是否激活
	 * @return
	 */
	public final boolean isActive() {
		return this.active;
	}
	
	/**
	 * getTarget
	 * @return
	 */
	public final String getTarget() {
		return this.target;
	}
	
	/**
	 * getAddress
	 * @return
	 */
	public final String getAddress() {
		return this.address;
	}
	
	/**
	 * 获取客户端连接通道
	 * @return
	 */
	public final Channel getChannel() {
		return this.channel;
	}
	
	/**
	 * 获取远程配置串码
	 * @return
	 */
	public final String getBootHex() {
		// Requires setBootstrap first. It combines the bootstrap hash with the index so log lines
		// can tell apart connections to the same address.
		int hash = this.refered.hashCode();
		String hashHex = Integer.toHexString(hash);
		String hashPadded = StrsUtil.padhead(8,
			hashHex, "0");
		String idxText = Integer.toString(index);
		String idxPadded = StrsUtil.padhead(2,
			idxText, "0");
		return hashPadded.toUpperCase() + "-" + idxPadded;
	}
	
	/**
	 * getBootstrap
	 * @return
	 */
	public final Bootstrap getBootstrap() {
		return this.refered;
	}
	
	/**
	 * setIndex
	 * @param i
	 */
	public void setIndex(int i) {
		this.index = i;
	}
	
	public void setTarget(String s) {
		this.target = s;
	}
	
	public void setAddress(String s) {
		this.address = s;
	}
	
	/**
	 * Channel赋值
	 * @param channel
	 */
	public void setChannel(Channel channel) {
		this.channel = channel;
	}
	
	/**
	 * setBootstrap
	 * @param bootstrap
	 */
	void setBootstrap(Bootstrap bootstrap) {
		this.refered = bootstrap;
	}
	
	/**
	 * setActive
	 * @param active
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * 竞争连接
	 * @return
	 */
	public final boolean lockForConn() {
		// Only the caller that moves the lock from false to true gets true. Others get false until
		// releaseConn runs.
		return this.locking.compareAndSet(false, true);
	}
	
	/**
	 * 释放连接
	 * @param active
	 */
	public void releaseConn(boolean active) {
		// The lock is released after the outcome is written: success resets retry, and failure
		// increments it.
		this.active = active;
		if(active)
			this.retry = 0;
		else this.retry ++;
		this.locking.set(false);
	}
	
	/**
	 * toString
	 */
	public final String toString() {
		return this.target + "/" + this.active;
	}
}
