/*
 * Netty inbound handler that forwards each received ActionMessage to the shared
 * ActionKernel.KERNEL.
 */
package com.brinotra.service.tcpnetty.pipeline;

import com.brinotra.action.ActionMessage;
import com.brinotra.action.kernel.ActionKernel;
import com.brinotra.service.tcpnetty.TCPProtocal;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

/**应答消息调度
 * 客户端管道的最后一站,把收到的应答交给ActionKernel.KERNEL.onResponse(ansdata)
 * */
public final class ReplyBridge extends SimpleChannelInboundHandler<ActionMessage>{ 
	private TCPProtocal protocal = null; 
	
	public ReplyBridge(TCPProtocal protocal){
		this.protocal = protocal; 
	}
	/**
	 * SimpleChannelInboundHandler calls this only for ActionMessage instances, and it releases the
	 * message after return if it is reference-counted.
	 */
	protected void channelRead0(ChannelHandlerContext ctx, ActionMessage msg) throws Exception {
		ActionKernel.KERNEL.onResponse(msg);
	}
}
