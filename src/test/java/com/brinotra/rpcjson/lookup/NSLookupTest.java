/*
 * Boots the program as an Alpha server together with a NamingServer and checks that NSLookup finds
 * hosts only through the naming service. cycle posts reports and then fetches: the server's own
 * report from RPCCenter, plus a copy for each extra address that poses as another server. It
 * returns the FrameApi 1.0 hosts, and pick asks FindBase to choose among them. The boot tries up
 * to 100 times, 100 ms apart, until port 18420 accepts a connection.
 */
package com.brinotra.rpcjson.lookup;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brinotra.rpcjson.lookup.rpccore.VHost;
import com.brinotra.rpcjson.naming.NamingServer;
import com.brinotra.service.rpcjson.hosted.iframe.FrameApi;
import com.brinotra.service.rpcjson.hosted.kernal.RPCCenter;
import com.ralberia.Bootstrap;
import com.ralberia.WorkerOpt;

import java.io.IOException;
import java.net.Socket;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The program (Alpha server on 127.0.0.1:18420) reports to and fetches from the naming stand-in on
 * 18460; the first naming server in its list (18469) is not reachable. No setDebug anywhere.
 */
class NSLookupTest
{
	static final long			TTL = 3000;
	static NamingServer			naming;
	
	static
	{
		// These are set in a static block so that they already exist when boot starts the program.
		System.setProperty("service.alpha", "true");
		System.setProperty("global.rpcrpc", "true");
		System.setProperty("rpcjson.naming.servers", "127.0.0.1:18469, 127.0.0.1:18460");
	}
	
	@BeforeAll
	static void boot() throws Exception
	{
		// TTL is how long a report stays current; the second test waits past it.
		naming = new NamingServer(18460, TTL);
		Bootstrap.THEONE.bootSystem(new WorkerOpt());
		for (int i = 0; i < 100; i++)
		{
			try (Socket s = new Socket("127.0.0.1", 18420))
			{
				break;
			}
			catch (IOException e)
			{
				Thread.sleep(100);
			}
		}
	}
	
	@AfterAll
	static void stop()
	{
		naming.stop();
	}
	
	static List<VHost> cycle(String... others)
	{
		for (String host : others)
		{
			// Each extra host reuses the real report with only its host field replaced, so it
			// lists the same services.
			JSONObject		rpt = JSON.parseObject(RPCCenter.CENTER.getReport());
			rpt.put("host", host);
			NSLookup.MANAGER.doReport(rpt.toJSONString());
		}
		// The real server's report is posted after the extra ones, then the fetch reads back the
		// result.
		NSLookup.MANAGER.doReport(RPCCenter.CENTER.getReport());
		NSLookup.MANAGER.doFetch(System.currentTimeMillis());
		return NSLookup.getBase().getHosts(FrameApi.class, "1.0");
	}
	
	static VHost pick(List<VHost> hosts)
	{
		return NSLookup.getBase().balance(FrameApi.class, "1.0", hosts);
	}
	
	@Test
	void clientFindsTheServerThroughTheNamingService() throws Exception
	{
		// The unreachable first naming server in the list must not make reporting or fetching
		// fail.
		List<VHost>		hosts = assertDoesNotThrow(() -> cycle());
		VHost			host = pick(hosts);
		assertEquals("127.0.0.1:18420", host.getAddr());
		assertEquals("rpcjson", host.getApi());
		assertEquals("echo-back:ns", NSLookup.lookup(FrameApi.class).echoBack("ns"));
		// answered by the server over HTTP, not by the local FrameXYZ
		assertTrue(RPCCenter.CENTER.getReport().contains("\"mthd\":\"echoBack\""));
	}
	
	@Test
	void callsSpreadOverReportingHostsAndLeaveOneThatStops() throws Exception
	{
		List<VHost>		hosts = cycle("127.0.0.1:18421");
		Set<String>		seen = new HashSet<String>();
		// Four picks over two live hosts must reach both addresses.
		for (int i = 0; i < 4; i++)
			seen.add(pick(hosts).getAddr());
		assertEquals(Set.of("127.0.0.1:18420", "127.0.0.1:18421"), seen);
		
		// 18421 reports no more: once its last report is older than the ttl it tests Miss
		Thread.sleep(TTL + 200);
		// No extra host this time, and 18421's last report is now older than TTL.
		hosts = cycle();
		assertFalse(NSLookup.getBase().getHost("127.0.0.1:18421").isOK());
		for (int i = 0; i < 4; i++)
			assertEquals("127.0.0.1:18420", pick(hosts).getAddr());
	}
}
