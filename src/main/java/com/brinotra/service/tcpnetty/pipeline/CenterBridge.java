/*
 * Handles each business message that reaches this handler. It builds a reply whose header copies
 * the request's header, lets BusiCenter fill in the reply, and writes it back on the same channel.
 */
package com.brinotra.service.tcpnetty.pipeline;

import com.brinotra.action.ActionHeader;
import com.brinotra.action.ActionMessage;
import com.brinotra.service.tcpnetty.TCPProtocal;
import com.brinotra.service.tcpnetty.funcmgr.BusiCenter;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

/**处理中心调度
 * 该部件的功能是进行所有业务数据的调度转发,主要对TMsgChooser进行强化补充
 * 该部件调用了BusiCenter.CENTER.processFunction(reqdata, ansdata)调度数据
 * */
public final class CenterBridge extends SimpleChannelInboundHandler<ActionMessage>{ 
	private TCPProtocal protocal = null; 
	
	public CenterBridge(TCPProtocal protocal){
		this.protocal = protocal; 
	}
	protected void channelRead0(ChannelHandlerContext ctx, ActionMessage msg) throws Exception {
		//功能号进行分析,执行业务部件的业务类分发
		ActionMessage nmsg = new ActionMessage();
		ActionHeader reqhead = msg.getHeader();
		// The header is copied before processFunction runs, so the reply already carries the
		// request's header values when the body is added.
		nmsg.getHeader().copyHeaderFrom(reqhead);
		BusiCenter.CENTER.processFunction(msg,nmsg);
		ctx.writeAndFlush(nmsg);
	}
}
