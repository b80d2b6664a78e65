/*
 * Inbound filter for heartbeats. Messages with trade number -1 are consumed here and only logged.
 * Every other message, whether it is an ActionMessage or not, passes on to the next handler.
 */
package com.brinotra.service.tcpnetty.pipeline;

import com.brinotra.action.ActionMessage;
import com.brinotra.logger.SocketLogit;
import com.brinotra.service.tcpnetty.TCPProtocal;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.net.SocketAddress;

/**心跳应答处理类
 * 该部件的功能是处理对等网络的心跳连接状态保持:<br>
 * 接收到事务号为-1的消息视为心跳,只进行日志记录,不传递给下一站处理
 * */
public final class TMsgChooser extends  SimpleChannelInboundHandler<ActionMessage>{
	private TCPProtocal protocal = null; 
	
	public TMsgChooser(TCPProtocal protocal){
		this.protocal = protocal;
	}
	
	public boolean acceptInboundMessage(Object msg) throws Exception {
		if(msg instanceof ActionMessage){
			ActionMessage amsg = (ActionMessage)msg;
			// Returning false makes SimpleChannelInboundHandler forward the message untouched to
			// later handlers.
			return amsg.getHeader().getTradeNo() == -1; 
		}else{
			return super.acceptInboundMessage(msg);
		}
	}
	
	protected void channelRead0(ChannelHandlerContext ctx, ActionMessage msg)
			throws Exception {
		Channel channel = ctx.channel();
		SocketAddress remote = channel.remoteAddress();
		SocketLogit.info("接收来自网络链路["+remote+"]的心跳消息");
	}
}
