/*
 * Defines the TCP wire format and builds the Netty handler chains that use it. Each frame is a
 * 2-byte length prefix followed by a body. The body starts with the header that writeHeader writes
 * and readHeader parses. configuration must run before a pipeline is built, because the idle
 * timeouts are copied into each new IdleStateHandler at that moment. Every message-level handler
 * in both chains is given this instance.
 */
package com.brinotra.service.tcpnetty;

import com.brirazo.clstype.JXMLDat;
import com.brirazo.toolkits.StrsUtil;
import com.brinotra.action.ActionHeader;
import com.brinotra.service.tcpnetty.pipeline.CenterBridge;
import com.brinotra.service.tcpnetty.pipeline.DataTranslog;
import com.brinotra.service.tcpnetty.pipeline.NodeAppend;
import com.brinotra.service.tcpnetty.pipeline.ReplyBridge;
import com.brinotra.service.tcpnetty.pipeline.SockManager;
import com.brinotra.service.tcpnetty.pipeline.TMsgChooser;
import com.brinotra.service.tcpnetty.pipeline.TMsgDecoder;
import com.brinotra.service.tcpnetty.pipeline.TMsgEncoder;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.timeout.IdleStateHandler;

/**
 * [系统适配器:TCPProtocal]外围服务协议定义
 */
public class TCPProtocal {

	/**
	 * Idle timeouts in seconds. They stay 0 until configuration runs, and IdleStateHandler treats
	 * 0 as disabled.
	 */
	private int readTime  = 0;
	private int writeTime = 0;

	/**
	 * Extra event-loop group. It exists only when the async setting is positive, so getMoreLoop
	 * returns null otherwise.
	 */
	NioEventLoopGroup moreLoop;
	
	/**
	 * [系统操作:解析协议头]解析消息头部
	 * @param buf    待处理的缓存
	 * @param header 待填充消息
	 */
	public void readHeader(ByteBuf buf, ActionHeader header) {
		// The first int counts the 4-byte trade int plus the header text, so subtracting 4 leaves
		// the text length. For example, the text "4096;A1;1.0.0;N1|" is 17 bytes and arrives as
		// 21.
		int length   = buf.readInt() - 4;
		int icontrol = buf.readInt();
		// The check runs after both ints are consumed, so it compares against the bytes left. It
		// rejects an empty or overlong header before the array is allocated.
		if(length < 1 || length > buf.readableBytes()) {
			throw new IndexOutOfBoundsException("header length " + length
				+ " out of range, readable " + buf.readableBytes());
		}
		byte[] bytes = new byte[length];
		buf.readBytes(bytes, 0, length);
		// Decoded with the platform default charset, the same one writeHeader's getBytes uses.
		String exlist = new String(bytes);
		// Drops the trailing '|' terminator. The split then yields trade, index, version and
		// sender. Field 0 is not read because the trade number comes from the separate int.
		exlist = exlist.substring(0, exlist.length() - 1);
		String[] extab = StrsUtil.split(exlist, ";");
		if(extab == null || extab.length < 4) {
			throw new IndexOutOfBoundsException("header fields incomplete");
		}
		header.setTradeNo(icontrol);
		header.setTradeIdx(extab[1]);
		header.setTradeVern(extab[2]);
		header.setSenderNode(extab[3]);
	}

	/**
	 * [系统操作:构造协议头]构造消息头部
	 * @param buf    待写入的缓存
	 * @param header 消息头
	 */
	public void writeHeader(ByteBuf buf, ActionHeader header) {
		StringBuffer buff = new StringBuffer();
		buff.append(header.getTradeNo()   + ";");
		buff.append(header.getTradeIdx()  + ";");
		buff.append(header.getTradeVern() + ";");
		buff.append(header.getSenderNode() + "|");
		String strhead = buff.toString();
		byte[] strdata = strhead.getBytes();
		// The length written is the text bytes plus 4 for the trade int that follows, which is
		// what readHeader subtracts.
		buf.writeInt(strdata.length + 4);
		buf.writeInt(header.getTradeNo());
		buf.writeBytes(strdata);
	}

	/**
	 * [系统操作:解析连接参数]读取读写超时与异步线程数
	 * @param config 连接配置
	 */
	public void configuration(JXMLDat config) {
		this.readTime  = config.intAttr("@read", 30);
		this.writeTime = config.intAttr("@write", 30);
		// Any value of 0 or less leaves moreLoop null. A positive count becomes the thread count
		// of the new group.
		if(config.intAttr("async", 0) > 0) {
			int count = config.intAttr("async", 0);
			moreLoop  = new NioEventLoopGroup(count);
		}
	}

	/**
	 * [系统操作:获取多线程处理]获取多线程
	 * @return 多线程处理对象
	 */
	public NioEventLoopGroup getMoreLoop() {
		return moreLoop;
	}

	/**
	 * [系统操作:网络通道(服务端)]管道
	 * @param pipeline 待处理的网络管道
	 */
	public void serverPipeline(ChannelPipeline pipeline) {
		// Inbound bytes pass these handlers top to bottom: framing, logging, parsing, node
		// registration, filtering, then dispatch. Outbound writes run bottom to top, so
		// TMsgEncoder output reaches frameEncoder, which prefixes the length.
		pipeline.addLast(new IdleStateHandler(this.readTime, this.writeTime, 0));
		pipeline.addLast("链路链接管理", new SockManager(0));
		// A new decoder is created per pipeline because a ByteToMessageDecoder keeps per-channel
		// buffer state and cannot be shared.
		pipeline.addLast("接收消息界定", this.frameDecoder());
		pipeline.addLast("发送消息界定", this.frameEncoder());
		pipeline.addLast("网络传输日志", new DataTranslog());
		pipeline.addLast("发送消息构建", new TMsgEncoder(this));
		pipeline.addLast("接收消息解析", new TMsgDecoder(this));
		pipeline.addLast("发送节点登记", new NodeAppend(this));
		pipeline.addLast("接收消息过滤", new TMsgChooser(this));
		pipeline.addLast("业务处理调度", new CenterBridge(this));
	}
	
	/**
	 * [系统操作:网络通道(客户端)]管道
	 * @param pipeline 待处理的网络管道
	 */
	public void clientPipeline(ChannelPipeline pipeline) {
		// Same order as the server pipeline; replies go to ActionKernel instead of BusiCenter.
		pipeline.addLast(new IdleStateHandler(this.readTime, this.writeTime, 0));
		// Differs from the server chain only in SockManager's argument and the final dispatcher,
		// ReplyBridge.
		pipeline.addLast("链路链接管理", new SockManager(1));
		pipeline.addLast("接收消息界定", this.frameDecoder());
		pipeline.addLast("发送消息界定", this.frameEncoder());
		pipeline.addLast("网络传输日志", new DataTranslog());
		pipeline.addLast("发送消息构建", new TMsgEncoder(this));
		pipeline.addLast("接收消息解析", new TMsgDecoder(this));
		pipeline.addLast("发送节点登记", new NodeAppend(this));
		pipeline.addLast("接收消息过滤", new TMsgChooser(this));
		pipeline.addLast("应答消息调度", new ReplyBridge(this));
	}
	
	/**
	 * [系统操作:编码器]为发送消息添加2字节长度头
	 * @return 编码管道
	 */
	private ChannelHandler frameEncoder() {
		// The 2-byte prefix counts only the body, matching the decoder's length adjustment of 0.
		return new LengthFieldPrepender(2);
	}
	
	/**
	 * [系统操作:解码器]按2字节长度头拆分消息,最大帧256K
	 * @return 解码管道
	 */
	private ByteToMessageDecoder frameDecoder() {
		// The maximum frame is 262144 bytes. The length sits at offset 0 and is 2 bytes wide, with
		// no adjustment. Stripping those 2 bytes means the next handler sees only the body.
		return new LengthFieldBasedFrameDecoder(
			(256 * 1024),
			0, 2, 0, 2
		);
	}
	
}
