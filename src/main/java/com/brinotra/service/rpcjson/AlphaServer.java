/*
 * Starts a Netty HTTP server in which every connection ends in one shared AlphaNetty4 handler.
 * defaultConfig loads the XML configuration and hands it to configure, which registers each user
 * and password with RPCCenter and copies pattern and address into both this enum and RPCCenter.
 * startComponent reads the address field when it binds, so configure must run first for a
 * configured address to apply.
 */
package com.brinotra.service.rpcjson;

import com.brirazo.clstype.JXMLDat;
import com.brirazo.toolkits.StrsUtil;
import com.brirazo.toolkits.sunjvm.JConfig;
import com.brinotra.Component;
import com.brinotra.logger.ServerLogit;
import com.brinotra.service.rpcjson.hosted.kernal.RPCCenter;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.codec.http.HttpResponseEncoder;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.net.InetSocketAddress;

/**
 * Alpha服务端实现
 */
public enum AlphaServer implements Component
{
	Service("ALPHA::RPC远程服务中心");
	private String pattern;
	private String address = "127.0.0.1:8080";

	// 当前服务实例
	private AlphaNetty4 hander;

	AlphaServer(String alpha)
	{

	}

	public void defaultConfig()
	{
		if (JConfig.tryConfig(AlphaServer.class)) {
			String xpath = "/rpcsvc-conf.xml";
			configure(JConfig.finalXmlCfg(xpath));
		}
	}

	public void configure(final JXMLDat config)
	{
		JConfig.tryConfig(AlphaServer.class);
		JXMLDat uroot = null;
		JXMLDat mroot = config.getNode("config");

		// table配置加载
		uroot = config.getNode("secures");
		// Each secure element adds its @user and @passwd to RPCCenter; a repeated user replaces
		// the earlier password.
		for (JXMLDat croot: uroot.listNodes("secure")) {
			String client = croot.strAttr("@user");
			String passwd = croot.strAttr("@passwd");
			// 缓存起来
			RPCCenter.CENTER.addSecure(client, passwd);
		}

		// global配置加载
		pattern = mroot.strValue("pattern", pattern);
		address = mroot.strValue("address", address);
		// 缓存起来
		RPCCenter.CENTER.setPattern(pattern);
		RPCCenter.CENTER.setAddress(address);
	}

	/** 启动RPC服务实现 **/
	public final void startComponent()
	{
		Class<?> provider = AlphaServer.class;
		ServerLogit.print("准备启动RPC服务实现[" + provider.getName() + "]");

		// 构建服务实现
		hander = new AlphaNetty4(2);

		// 参考服务端
		ServerBootstrap bootstrap = new ServerBootstrap();
		// Ten acceptor threads, and five hundred worker threads for connection I/O.
		bootstrap.group(new NioEventLoopGroup(10), new NioEventLoopGroup(500));
		bootstrap.channel(NioServerSocketChannel.class);

		// munit is 2 MiB (1024 * 1024 * 2 = 2,097,152 bytes) for each connection's receive and
		// send buffers; bklog sets the accept backlog to 1000.
		int munit = 1024 * 1024 * 2, bklog = 1000;
		bootstrap.option(ChannelOption.SO_BACKLOG, bklog);
		bootstrap.childOption(ChannelOption.SO_RCVBUF, munit);
		bootstrap.childOption(ChannelOption.SO_SNDBUF, munit);
		bootstrap.childOption(ChannelOption.TCP_NODELAY, true);
		bootstrap.childOption(ChannelOption.SO_REUSEADDR, true);
		bootstrap.childOption(ChannelOption.SO_KEEPALIVE, true);

		// 构建启动通道
		bootstrap.childHandler(new ChannelInitializer<SocketChannel>()
		{
			// Order matters: the decoder splits bytes into HTTP parts, and the aggregator joins
			// them into one request of at most 64 MiB before the handler sees it; 60 seconds
			// without reads triggers a read timeout.
			protected void initChannel(SocketChannel ch) throws Exception, Error
			{
				ChannelPipeline pip = ch.pipeline();
				// 超时处理
				pip.addLast(new ReadTimeoutHandler(60));
				// 请求消息解码器
				pip.addLast("请求", new HttpRequestDecoder());
				// 响应编码器
				pip.addLast("响应", new HttpResponseEncoder());
				// 聚合解码器
				pip.addLast("聚合", new HttpObjectAggregator(1024 * 1024 * 64));
				// 业务处理
				pip.addLast("处理", Service.hander);
			}
		});

		// 绑定本地地址
		InetSocketAddress sockaddr = null;
		if (address.indexOf(":") == -1) {
			int port = Integer.valueOf(address);
			sockaddr = new InetSocketAddress(port);
		}
		else {
			String[] conf = StrsUtil.split(address, ":");
			int port = Integer.parseInt(conf[1], 10);
			if ("*".equals(conf[0])) {
				sockaddr = new InetSocketAddress(port);
			}
			else {
				sockaddr = new InetSocketAddress(conf[0], port);
			}
		}

		// bind is asynchronous, so startComponent returns before the port opens; only the listener
		// reports success or logs the failure cause.
		ChannelFuture future = bootstrap.bind(sockaddr);
		future.addListener(new ChannelFutureListener()
		{
			public void operationComplete(ChannelFuture future) throws Exception, Error
			{
				StringBuffer logmsg = new StringBuffer("Alpha服务端(");
				logmsg.append(AlphaServer.class.getName());
				logmsg.append(",V4.0.12)");
				logmsg.append("绑定地址[").append(address);
				if (!future.isSuccess()) {
					ServerLogit.error(logmsg.append("]监听端口失败"), future.cause());
					return;
				}
				ServerLogit.print(logmsg.append("]监听端口成功...."));
			}
		});
	}

	/** 主程序入口函数 **/
	public static void main(String[] args)
	{
		Service.startComponent();
	}
}
