/*
 * Manages outbound TCP connections for the configured protocol targets through a single enum
 * instance. configure reads the XML and creates one NioEventLoopGroup per protocol. It also
 * creates one Bootstrap, wrapped in a NettyReferc, for each counted connection of each remote,
 * appends them to nettyList and records each target's index range in nettyPos. startComponent
 * schedules a ReConnector on the "re-connect" group, which connects inactive entries whose lock it
 * wins and attaches the channel on success. fireNettyMessage writes on the first active channel in
 * the target's range, and onChannelClose marks the closed channel's entry inactive so it is
 * reconnected later.
 */
package com.brinotra.service.tcpnetty;

import com.brirazo.AppShare;
import com.brirazo.clstype.JXMLDat;
import com.brirazo.pthread.TaskRoutine;
import com.brirazo.toolkits.CallUtil;
import com.brirazo.toolkits.StrsUtil;
import com.brirazo.toolkits.sunjvm.JConfig;
import com.brinotra.Component;
import com.brinotra.FrmwkCode;
import com.brinotra.FrmwkConst;
import com.brinotra.action.ActionHeader;
import com.brinotra.action.ActionMessage;
import com.brinotra.action.kernel.ActionFuture;
import com.brinotra.logger.ServerLogit;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPromise;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Netty客户端管理器
 *
 *
 */
public enum NettyClient implements Component, FrmwkConst, FrmwkConst.NETTY_CONFIG {
	Service("NETTY::客户端通信控制器");
		
	/**
	 * Registers the "re-connect" scheduler group once, at enum construction; the ReConnector and
	 * each connection task it spawns are scheduled under this same group name.
	 */
	NettyClient(String title) {
		String group = "re-connect";
		AppShare SHARE = AppShare.SHARE;
		SHARE.newSched(group, 10);
		
		this.nettyPos = new HashMap<String, int[]>();
		this.attrKey = AttributeKey.valueOf("CNetty");
		this.nettyList = new LinkedList<NettyReferc>();
	}
	
	/**
	 * procWait is copied into every outgoing future by fireNettyMessage; retryWait is in seconds
	 * and becomes the reconnect interval in milliseconds in startComponent. configure defaults
	 * them to 20 and 5.
	 */
	private int procWait;//业务超时间隔
	private int retryWait;//重试间隔

	List<NettyReferc> nettyList;
	Map<String, int[]> nettyPos;
	/**
	 * The attribute "CNetty" is set on each Bootstrap so that every channel it creates carries its
	 * NettyReferc; getNettyReferc, onChannelClose and the reconnect task read it back from the
	 * channel.
	 */
	AttributeKey<NettyReferc> attrKey;

	{
		procWait = 0;
		retryWait = 0;
	}

	/**
	 * netty c config
	 * @param config
	 */
	public final void configure(JXMLDat config) {
		JConfig.tryConfig(NettyClient.class);
		this.procWait = config.intAttr("@wait", 20);
		this.retryWait= config.intAttr("@retry", 5);

		//<client-netty>
		//  <protocol target="ctx-xxx">
		//  <remote addr="127.0.0.1:9991" count="1" />
		JXMLDat proroot = config.getNode("client-netty");
		for(JXMLDat procfg : proroot.listNodes("protocol"))
		{
			String clazz = procfg.strAttr("@class", TCPProtocal.class.getName());
			TCPProtocal protocal = CallUtil.newIns(clazz);

			protocal.configuration(procfg.getNode("config"));

			// @thread defaults to 0, which NioEventLoopGroup treats as its default thread count;
			// the one group is shared by every connection of this protocol.
			int loop = procfg.intAttr("@thread", 0);
			String target = procfg.strAttr("@target");

			EventLoopGroup looper = null;
			looper = new NioEventLoopGroup(loop);

			int first = this.nettyList.size();
			for(JXMLDat conncfg: procfg.listNodes("remote"))
			{
				int c = conncfg.intAttr("@count", 1);
				String address = conncfg.strAttr("@addr");

				// @addr has to be host:port; adr[1] is parsed as an int, so an address without a
				// port or with a non-numeric port throws here.
				String[] adr = StrsUtil.split(address, ":");
				int port = Integer.parseInt(adr[1]);
				int i = this.nettyList.size();
				// The range is {start, end exclusive, count} over every remote of this protocol so
				// far. With 3 entries listed before it and count 2, it is {3,5,2}, which covers list
				// entries 3 and 4; a second remote of count 1 makes it {3,6,3}.
				int[] indexor = new int[] {first, i + c, i + c - first};
				this.nettyPos.put(target, indexor);

				for(int idx = 0; idx < c; idx++)
				{
					Bootstrap bootstrap = new Bootstrap();
					NettyReferc netty = new NettyReferc();
					this.nettyList.add(netty);
					
					// 顺序编号
					netty.setIndex(idx + 1);
					netty.setTarget(target);
					netty.setAddress(address);
					netty.setBootstrap(bootstrap);
					
					// 设置远程服务属性
					bootstrap.attr(attrKey, netty);
					String hexcode = netty.getBootHex();
					ServerLogit.info("添加客户端链接[" + address + ",CIDX=" + hexcode +"]成功");
					
					bootstrap.group(looper); 
					bootstrap.channel(NioSocketChannel.class);

					bootstrap.remoteAddress(adr[0], port);
					// Socket buffers are 2 MiB (2,097,152 bytes) each way, and the connect timeout
					// of 10 seconds becomes 10000 ms.
					final int bufSize = 2 * 1024 * 1024;
					int timeoutSec = 10;

					bootstrap.option(ChannelOption.SO_RCVBUF, bufSize);
					bootstrap.option(ChannelOption.SO_SNDBUF, bufSize);
					bootstrap.option(ChannelOption.TCP_NODELAY, true);
					bootstrap.option(ChannelOption.SO_REUSEADDR, true);
					bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
					bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, timeoutSec * 1000);
					
					// 设置远程服务处理器
					final TCPProtocal referproc = protocal;
					// Each new channel's pipeline is built by the one protocol instance shared by
					// all connections of this protocol.
					bootstrap.handler(new ChannelInitializer<SocketChannel>(){
						@Override
						protected void initChannel(SocketChannel ch) throws Exception, Error {
							referproc.clientPipeline(ch.pipeline());
						}});
				}
			}
		}
	}

	@Override
	public final void defaultConfig()
	{
		// Configuration loads from /nettyc-conf.xml only when tryConfig returns true; otherwise
		// the lists stay as they were and nothing is connected.
		if(JConfig.tryConfig(NettyClient.class)) {
			String mypath = "/nettyc-conf.xml";
			this.configure(JConfig.finalXmlCfg(mypath));
		}
	}

	/**
	 * start client packet
	 */
	@Override
	public void startComponent()
	{
		this.defaultConfig();
		synchronized(this)
		{
			ReConnector reconn = new ReConnector();
			// With the default retryWait of 5, the ReConnector runs with an interval of 5000.
			int interval = this.retryWait * 1000;
			reconn.setInterval(interval);
			
			String group = "re-connect";
			AppShare CONFIG = AppShare.SHARE;
			CONFIG.schedRunnable(group, reconn);
		}
	}

	public NettyReferc getNettyReferc(Channel channel)
	{
		Attribute<NettyReferc> attrobj = channel.attr(this.attrKey);
		return attrobj.get();
	}

	/**
	 * onChannelClose
	 * @param channel
	 */
	public void onChannelClose(Channel channel)
	{
		Attribute<NettyReferc> attrobj = channel.attr(this.attrKey);
		// Clearing the channel and the active flag makes fireNettyMessage skip this entry and lets
		// the next ReConnector pass try it again.
		attrobj.get().setChannel(null);
		attrobj.get().setActive(false);
	}

	/**
	 * 发送ActionFuture到客户端
	 * @param future
	 */
	public void fireNettyMessage(ActionFuture future)
	{
		ActionHeader header = null;
		ActionMessage netout = null;

		netout = new ActionMessage();
		header = netout.getHeader();

		// 超时剩余时间
		future.setProcWait(this.procWait);

		String target = future.getSendTarget();
		header.setTradeNo(future.getTradeNo());
		header.setTradeIdx(future.getTradeIdx());
		header.setTradeVern(future.getTradeVern());
		future.getAction().buildRequest(netout);

		// An unknown target raises FrmwkCode.NO_FUNC on the future and nothing is written.
		if(!this.nettyPos.containsKey(target))
		{
			// 未配置发送目标
			int errno = FrmwkCode.NO_FUNC;
			future.raiseResult(errno, true);
		}
		else
		{
			int[] pos = this.nettyPos.get(target);
			// The message is written to the first active connection in the range. Inactive entries
			// are skipped, so with none active nothing is sent.
			for(int i = pos[0]; i<pos[1]; i++)
			{					
				NettyReferc netty = this.nettyList.get(i);
				if(!netty.isActive())
					continue;

				ChannelPromise sendp = null;
				Channel channel = netty.getChannel();
				sendp = channel.newPromise();
				channel.writeAndFlush(netout, sendp);
				future.setSendFuture(sendp);
				break;
			}
		}
	}
	
	/**
	 * Client客户端连接重试
	 *
	 */
	class ReConnector extends TaskRoutine
	{
		@Override
		public final String schedGroup() {
			return "re-connect";
		}

		@Override
		protected final Object getContext() {
			return null;
		}

		@Override
		public void fillDetail(StringBuffer detail) {
			
		}

		@Override
		protected void loopAction(Object ctx, long loop) throws Exception, Error {
			// Each pass walks every entry; an entry gets a separate connect task only when it is
			// inactive and lockForConn wins the compare-and-set, so at most one attempt per entry
			// runs at a time until releaseConn frees the lock.
			for(final NettyReferc netty : nettyList)
			{
				String group = "re-connect";
				AppShare CONFIG = AppShare.SHARE;

				if(!netty.isActive())
				if(netty.lockForConn())
					CONFIG.schedRunnable(group, 
					new Runnable() {
						@Override
						public final void run() 
						{
							Bootstrap bootstrap = netty.getBootstrap();
							ChannelFuture f = bootstrap.connect();
							// The scheduled task blocks here until the connect succeeds, fails or
							// hits the 10-second timeout.
							f.awaitUninterruptibly();

							Channel channel = f.channel();
							// Bootstrap attributes are copied onto the channels it creates, so
							// this attribute holds the same NettyReferc as netty.
							Attribute<NettyReferc> attrobj = 
								channel.attr(NettyClient.this.attrKey);

							String address= netty.getAddress();
							String hexcode= netty.getBootHex();
							if(!f.isSuccess()) {
								attrobj.get().releaseConn(false);
								// releaseConn(false) has already incremented the retry count, so
								// the first failed attempt logs as attempt 1.
								ServerLogit.error("尝试(第"+netty.getRetry()+"次)连接["+address+",CIDX="+hexcode+"]失败");
							}else{
								attrobj.get().releaseConn(true);
								attrobj.get().setChannel(channel);
								ServerLogit.info("尝试客户端连接["+address+",CIDX="+hexcode+"]成功");
							}
						}});
			}
		}
	}
}
