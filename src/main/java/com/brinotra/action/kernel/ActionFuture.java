/*
 * Tracks one outgoing call. The constructor tags the action with a fresh trade index and with the
 * trade number, version and target from its ActionDefine. The kernel stores the future under that
 * index. A caller blocks in syncSucesss until the send completes and a one-shot latch is released
 * by the response, by raiseResult or by the wait running out. Each outcome is written into the
 * action itself, so the boolean result comes from action.isSuccess.
 */
package com.brinotra.action.kernel;

import com.brirazo.toolkits.StrsUtil;
import com.brinotra.action.ActionDefine;
import com.brinotra.action.ActionMessage;
import com.brinotra.action.ActionSupport;
import com.eaio.uuid.UUID;

import io.netty.channel.ChannelFuture;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ActionFuture {
	
	private long procWait		= 0;
	private ActionSupport action	= null;
	private ChannelFuture sendNet	= null;
	private CountDownLatch recvLock	= null;
	
	private int    tradeNo		= 0;
	private String tradeIdx		= null;
	private String tradeVern	= null;
	private String sendTarget	= null;
	
	ActionFuture(ActionSupport action) {
		this.action = action;
		this.recvLock = new CountDownLatch(1);
		// The dashless UUID is the key under which ActionKernel stores this future, and onResponse
		// matches it against the response header.
		this.tradeIdx = new UUID().toString();
		this.tradeIdx = StrsUtil.remove(tradeIdx, "-");
		// The action's class must carry ActionDefine; without it define is null and the next line
		// throws.
		ActionDefine define = ActionKernel.KERNEL.getDefine(action);
		this.tradeNo   = define.trade();
		this.tradeVern = define.version();
		this.sendTarget = define.target();
	}
	
	public    ActionSupport getAction()	{ return this.action; }
	public final int getTradeNo()		{ return this.tradeNo; }
	public final String getTradeIdx()	{ return this.tradeIdx; }
	public final String getTradeVern()	{ return this.tradeVern; }
	public final String getSendTarget()	{ return this.sendTarget; }
	
	public void  setProcWait(long procWait) {
		this.procWait = procWait;
	}
	
	public void  setSendFuture(ChannelFuture future) {
		this.sendNet = future;
	}
	
	/**
	 * A nonzero errno writes a failure message into the action. A true release frees whoever waits in
	 * syncSucesss. Returns this so callers can chain it.
	 */
	public ActionFuture raiseResult(int errno, boolean release) {
		if(errno != 0) { // 写入失败结果
			ActionMessage failed = new ActionMessage();
			failed.writeFailure( errno );
			this.action.parseResponse(failed);
		}
		if(release) {
			this.recvLock.countDown();
		}
		return this;
	}
	
	public boolean  syncSucesss() {
		long ptime = System.nanoTime();
		
		// 等待发送结果
		if(this.sendNet != null) {
			this.sendNet.awaitUninterruptibly();
			if( ! this.sendNet.isSuccess() ) {
				final int errno = 57349;
				this.raiseResult(errno, true);
			}
		}
		
		// 等待响应结果
		final int div = 1_000_000_000;
		// Elapsed time is truncated to whole seconds, so with procWait 30 and a send that took 2.7
		// s the remaining wait is 30 - 2 = 28 s. A zero or negative remainder makes await return
		// at once. If the latch was already released (a failed send, an early response or a failed
		// verification), await returns true at once and the timeout branch is skipped.
		ptime = (System.nanoTime() - ptime) / div;
		ptime = this.procWait - ptime; // 计算剩余需要等待的时间
		try {
			if( !this.recvLock.await(ptime, TimeUnit.SECONDS) ) {
				// 超时后取消等待
				this.recvLock.countDown();
				ActionKernel.KERNEL.CALLMAP.remove(this.tradeIdx);
				
				// 触发超时错误信息
				final int errno = 57349;
				ActionMessage failed = new ActionMessage();
				failed.writeFailure( errno );
				this.action.parseResponse(failed);
			}
		} catch (Exception ex) {
			// On interruption the call is dropped and fails with 57349; the thread keeps its
			// interrupt status.
			ex.printStackTrace();
			Thread.currentThread().interrupt();
			ActionKernel.KERNEL.CALLMAP.remove(this.tradeIdx);
			this.raiseResult(57349, true);
		}
		
		// 返回处理结果
		return this.action.isSuccess();
	}
	
}
