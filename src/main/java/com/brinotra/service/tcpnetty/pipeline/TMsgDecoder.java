/*
 * Turns each incoming ByteBuf into one ActionMessage. The protocol reads the header fields first,
 * and then the message reads its body from the remaining bytes.
 */
package com.brinotra.service.tcpnetty.pipeline;

import com.brinotra.action.ActionHeader;
import com.brinotra.action.ActionMessage;
import com.brinotra.service.tcpnetty.TCPProtocal;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

/**解码器 消息解码器
 * 对字节流解码为ActionMessage对象
 * */
public final class TMsgDecoder extends MessageToMessageDecoder<ByteBuf>{
	private TCPProtocal protocal = null;
	
	/**解码器 消息解码器
	 * 对字节流解码为ActionMessage对象
	 * */
	public TMsgDecoder(TCPProtocal protocal){
		this.protocal = protocal;
	}
	
	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf buf, List<Object> out) throws Exception, Error {
		ActionMessage msg = new ActionMessage();
		ActionHeader header = msg.getHeader();
		// Order matters here: the header bytes must be read before readNetty reads the body from
		// what is left.
		this.protocal.readHeader(buf,header);
		msg.readNetty(buf);
		//心跳数据不在此处过滤,交由后续处理器处理
		out.add(msg);
	}
}
