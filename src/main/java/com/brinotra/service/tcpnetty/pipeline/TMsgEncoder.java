/*
 * Serializes each ActionMessage into a new ByteBuf, with the header written by the protocol
 * followed by the message body. This is the same order in which TMsgDecoder reads them.
 */
package com.brinotra.service.tcpnetty.pipeline;

import com.brinotra.action.ActionHeader;
import com.brinotra.action.ActionMessage;
import com.brinotra.service.tcpnetty.TCPProtocal;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.util.List;

/**编码器 消息编码器
 * 对ActionMessage对象进行编码
 * */
public final class TMsgEncoder extends MessageToMessageEncoder<ActionMessage>{
	private TCPProtocal protocal = null;
	public TMsgEncoder(TCPProtocal protocal){
		this.protocal = protocal;
	}
	
	@Override
	protected void encode(ChannelHandlerContext ctx, ActionMessage msg,List<Object> out) throws Exception, Error {
		// A fresh buffer is taken from the channel's allocator for each message and handed on
		// through out to the next outbound handler.
		ByteBuf buf = ctx.alloc().buffer();
		ActionHeader header = msg.getHeader();
		this.protocal.writeHeader(buf,header);
		msg.writeNetty(buf);
		out.add(buf);
	}
}
