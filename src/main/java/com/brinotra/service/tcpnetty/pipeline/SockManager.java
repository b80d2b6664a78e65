/*
 * Sharable channel handler that logs disconnects, closes connections with no inbound reads, sends
 * heartbeats when writing is idle, and logs exceptions. The constructor flag selects client mode
 * or server mode. In client mode a closed channel is also reported to NettyClient. In server mode
 * only the remote address is logged.
 */
package com.brinotra.service.tcpnetty.pipeline;

import com.brinotra.action.ActionMessage;
import com.brinotra.logger.ServerLogit;
import com.brinotra.service.tcpnetty.NettyClient;
import com.brinotra.service.tcpnetty.NettyReferc;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.net.SocketAddress;

/**网络管理适配器类,负责网络通道连接管理
 * 主要功能为:处理网络连接断开及空闲心跳,对于服务器客户端处理相互独立
 * */
@ChannelHandler.Sharable
public class SockManager extends ChannelDuplexHandler{
	private boolean atClient = false;
	
	/**网络管理适配器类,负责网络通道连接管理
	 * @param client 是否应用在客户端,取值为1为客户端,其他为服务端
	 */
	public SockManager(int client){
		// Only 1 selects client mode; 0, 2 or any other value gives server mode.
		this.atClient = (client == 1);
	}
	
	/**
	 * The override is empty, so the active event is not forwarded to later handlers.
	 */
	public void channelActive(ChannelHandlerContext ctx) throws Exception, Error {
		
	}
	
	public void channelInactive(ChannelHandlerContext ctx) throws Exception, Error {
		Channel channel = ctx.channel();
		if(this.atClient){
			NettyReferc netty = null;
			netty = NettyClient.Service.getNettyReferc(channel);
			String hexcode = netty.getBootHex();
			String address = netty.getAddress();
			ServerLogit.warn("服务端连接["+address+",CIDX="+hexcode+"]断开");
			NettyClient.Service.onChannelClose(channel);
		}else{
			SocketAddress socket = channel.remoteAddress();
			String address = socket.toString();
			// Drops the first character of the address text, so "/host:port" becomes "host:port".
			address = address.substring(1);
			ServerLogit.warn("客户端连接["+address+"]断开");
		}
	}

	public void userEventTriggered(ChannelHandlerContext ctx,Object evt) throws Exception {
		if (evt instanceof IdleStateEvent) {
			IdleStateEvent idle = (IdleStateEvent) evt;
			// The two checks are independent. On READER_IDLE the channel is closed, which in turn
			// leads to channelInactive.
			if (idle.state() == IdleState.READER_IDLE) {
				ctx.channel().close();
			}
			if(idle.state() == IdleState.WRITER_IDLE){
				ActionMessage message = new ActionMessage();
				//业务号TRADE_MID:-1; 业务索引 FFFFFF-FFFF-FFFFF
				//业务版本 VSN : 1.0.0
				message.getHeader().setTradeNo(-1);
				String hbIdx = "FFFFFF-FFFF-FFFFF";
				message.getHeader().setTradeIdx(hbIdx);
				message.getHeader().setTradeVern("1.0.0");
				ctx.channel().writeAndFlush(message);
			}
		} else {
			super.userEventTriggered(ctx, evt);
		}
	}
	
	/**
	 * Exceptions stop here: they are logged, not passed further down the pipeline.
	 */
	public void exceptionCaught(ChannelHandlerContext ctx,Throwable cause) throws Exception {
		ServerLogit.warn("网络链路["+ctx.channel().remoteAddress()+"]出现异常", cause);
	}
}
