/*
 * Starts TCP listeners for the configured server protocols through a single enum instance.
 * configure instantiates each protocol class named in the XML and hands it to configProtocal.
 * configProtocal builds one ServerBootstrap per listen entry, with its own boss and worker event
 * loop groups and child pipelines supplied by the protocol, and stores each bootstrap with its
 * socket address in portMap. startComponent loads the default configuration, then binds each
 * stored bootstrap in turn, waits for each bind and logs the address.
 */
package com.brinotra.service.tcpnetty;

import com.brirazo.clstype.JXMLDat;
import com.brirazo.toolkits.CallUtil;
import com.brirazo.toolkits.StrsUtil;
import com.brirazo.toolkits.sunjvm.JConfig;
import com.brinotra.Component;
import com.brinotra.FrmwkConst;
import com.brinotra.logger.ServerLogit;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Netty服务器端管理器
 *
 *
 */
public enum NettyServer
implements Component, FrmwkConst {
	Service("NETTY::服务端通信控制器");
	
	NettyServer(String title) {
		
	}
	
	/**
	 * Keys are ServerBootstrap instances and values are InetSocketAddress; the raw Object types
	 * mean startComponent has to cast both.
	 */
	Map<Object, Object> portMap = new HashMap<Object, Object>();

	/**
	 * netty s config
	 * @param config
	 */
	public void configure(JXMLDat config)
	{
		JConfig.tryConfig(NettyServer.class);
		for(JXMLDat procfg : config.listNodes("protocol"))
		{
			// @class defaults to TCPProtocal and is instantiated reflectively, then configured
			// from its nested config node before any listener is built.
			String clazz = procfg.strAttr("@class", TCPProtocal.class.getName());
			TCPProtocal tcpnew = CallUtil.newIns(clazz);

			tcpnew.configuration(procfg.getNode("config"));

			this.configProtocal(procfg, tcpnew);
		}
	}

	@Override
	public final void defaultConfig() {
		// Configuration loads from nettys-conf.xml only when tryConfig returns true; otherwise
		// portMap stays empty and startComponent binds nothing.
		if(JConfig.tryConfig(NettyServer.class)) {
			String mypath = "nettys-conf.xml";
			this.configure(JConfig.finalXmlCfg(mypath));
		}
	}

	/**
	 * 配置处理器协议
	 * @param config
	 * @param protocal
	 */
	void configProtocal(JXMLDat config, TCPProtocal protocal)
	{
		/////<protocol>
		/////  <listen addr="127.0.0.1:8881" />
		/////  <listen addr="127.0.0.1:8882" />
		/////</protocol>

		for(JXMLDat addrcfg : config.listNodes("listen")) {
			ServerBootstrap bootstrap = new ServerBootstrap();

			// 构建Bootstrap
			int count = addrcfg.intAttr("@count",0);
			// The boss group uses its default thread count, while the worker group takes @count,
			// whose default 0 also means the default count.
			bootstrap.group(new NioEventLoopGroup(), new NioEventLoopGroup(count));

			final TCPProtocal referproc = protocal;
			bootstrap.channel(NioServerSocketChannel.class);

			final int bufSize = 2 * 1024 * 1024;
			// The accept backlog is 200 pending connections; the buffer and TCP options apply to
			// each accepted child channel.
			int bklog = 100 * 2;

			bootstrap.option(ChannelOption.SO_BACKLOG, bklog);
			bootstrap.childOption(ChannelOption.SO_RCVBUF, bufSize).
					  childOption(ChannelOption.SO_SNDBUF, bufSize).
					  childOption(ChannelOption.TCP_NODELAY, true).
					  childOption(ChannelOption.SO_REUSEADDR, true).
					  childOption(ChannelOption.SO_KEEPALIVE, true);

			bootstrap.childHandler(new ChannelInitializer<SocketChannel>(){
				@Override
				protected void initChannel(SocketChannel ch) throws Exception, Error {
					referproc.serverPipeline(ch.pipeline());
				}});

			InetSocketAddress sockaddr = null;
			String address = addrcfg.strAttr("@addr");
			if(address.indexOf(":") == -1)
			{
				int port;
				port = Integer.valueOf(address);
				sockaddr = new InetSocketAddress(port);
			}
			else {
				String[] conf = StrsUtil.split(address, ":");
				int port = Integer.parseInt(conf[1], 10);
				if("*".equals(conf[0])) {
					sockaddr = new InetSocketAddress(port);
				}else {
					sockaddr = new InetSocketAddress(conf[0], port);
				}
			}
			if(sockaddr != null)
				this.portMap.put(bootstrap, sockaddr);
		}
	}

	/**
	 * netty s start
	 */
	@Override
	public synchronized void startComponent() {
		this.defaultConfig();
		
		for(Object objkey : this.portMap.keySet())
		{
			ServerBootstrap bootstrap = null;
			InetSocketAddress address = null;

			Object objval = this.portMap.get(objkey);
			bootstrap = (ServerBootstrap)objkey;
			address = (InetSocketAddress)objval;

			if(address != null)
			{
				// syncUninterruptibly waits for the bind and rethrows a bind failure, which ends
				// the loop so later bootstraps are not bound.
				bootstrap.localAddress(address).bind().syncUninterruptibly();
				
				StringBuffer logmsg = new StringBuffer("Netty服务端");
				// objkey is the ServerBootstrap, so the log names that class rather than the
				// protocol.
				logmsg.append("(").append(objkey.getClass().getName()).
					append(",V4.0.12").append(")").append("绑定地址");
				logmsg.append("[").append(address).append("]");
				logmsg.append("监听端口成功....");
				
				ServerLogit.print(logmsg);
			}
		}
	}
}
