/*
 * Outbound encoder that writes the local application node into the sender field of each
 * ActionMessage header. It then passes the same object on unchanged, so a later encoder serializes
 * it with the node set.
 */
package com.brinotra.service.tcpnetty.pipeline;

import com.brirazo.toolkits.sunjvm.JGlobal;
import com.brinotra.action.ActionHeader;
import com.brinotra.action.ActionMessage;
import com.brinotra.service.tcpnetty.TCPProtocal;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.util.List;

/**节点信息增加编码器类实现
 * 该编码器的功能是对编码前的ActionMessage数据添加本节点信息写入到HEADER的发送节点区域
 * */
public final class NodeAppend extends MessageToMessageEncoder<ActionMessage>{
	private TCPProtocal protocal = null; 
	public NodeAppend(TCPProtocal protocal){
		this.protocal = protocal;
	}
	@Override
	protected void encode(ChannelHandlerContext ctx, ActionMessage msg, List<Object> out) throws Exception, Error {
		ActionHeader header = msg.getHeader();
		String thisNode = JGlobal.appNode();
		// Changes the header in place on every write, replacing any sender value already present.
		header.setSenderNode(thisNode);
		out.add(msg);
	}
}
