/*
 * Builds cglib proxies over RPC interfaces, with HelpProxy as the callback and a FindBase choosing
 * hosts, and checks behaviour on the calling side. The proxy helper takes the service name from
 * each interface's Protocal annotation and fixes the version at 1.0, the same values the tests
 * pass to getHosts and balance. The cases are VarRule refusals, the error when there is no host,
 * debug and local hosts, topology updates made while other threads read, the FindAlpha sweep over
 * pooled callers, and decoding of list results from a small HTTP server.
 */
package com.brinotra.rpcjson.lookup;

import static org.junit.jupiter.api.Assertions.*;

import com.brinotra.rpcjson.Protocal;
import com.brinotra.rpcjson.feature.VarRule;
import com.brinotra.rpcjson.lookup.rpccore.VHost;
import com.brinotra.service.rpcjson.hosted.iframe.FrameApi;
import com.brinotra.service.rpcjson.hosted.iframe.FrameRef;
import com.brinotra.service.rpcjson.hosted.iframe.FrameReq;
import com.brinotra.service.rpcjson.hosted.iframe.FrameRes;
import com.brinotra.service.rpcjson.hosted.iframe.FrameXYZ;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;
import org.springframework.cglib.proxy.Enhancer;

/**
 * Client side without a server: VarRule checks and the choice of host.
 */
class HelpProxyTest
{
	@Protocal(name = "checked")
	public interface Checked
	{
		/**
		 * callBean names no checker method, yet the first test gets Refuse.checkCallBean's 7 back
		 * for it.
		 */
		@VarRule(check = Refuse.class)
		FrameRes callBean(FrameReq request);
		
		/**
		 * No method called "absent" exists on Refuse, so this check cannot be run.
		 */
		@VarRule(check = Refuse.class, value = "absent")
		String echoBack(String content);
		
		@VarRule(check = Refuse.class, value = "checkCallBean")
		String echoBean(FrameReq request);
	}
	
	@Protocal(name = "lists")
	public interface Lists
	{
		List<List<Integer>> nested();
		
		List<Integer> none();
	}
	
	public static class Refuse
	{
		public int checkCallBean(FrameReq request)
		{
			// A nonzero return refuses the call, and this value comes back to the caller as its
			// error code.
			return 7;
		}
	}
	
	@SuppressWarnings("unchecked")
	static <T> T proxy(FindBase base, Class<T> itf)
	{
		HelpProxy		helper = new HelpProxy(base);
		helper.setItftype(itf);
		helper.setService(itf.getAnnotation(Protocal.class).name());
		helper.setVersion("1.0");
		Enhancer		enhance = new Enhancer();
		enhance.setCallback(helper);
		enhance.setSuperclass(itf);
		return (T) enhance.create();
	}
	
	@Test
	void refusedCheckEndsTheCallBeforeAnyHost()
	{
		Checked			api = proxy(new FindBase(), Checked.class);
		// the check's own code comes back in the RPCRes result
		assertEquals(7, api.callBean(new FrameReq()).errno());
		// a check method that cannot be run gives ERR_CHK
		RuntimeException	e = assertThrows(RuntimeException.class, () -> api.echoBack("x"));
		// Messages take the form of the decimal code, a slash, then text.
		assertEquals("57351/请求参数检验失败", e.getMessage());
		// without an RPCRes to carry it, the check's own code is thrown
		assertEquals("7/未定义的错误码[7/0x7]", assertThrows(RuntimeException.class, () -> api.echoBean(new FrameReq())).getMessage());
	}
	
	@Test
	void noHostGivesNoHostError()
	{
		FrameApi		api = proxy(new FindBase(), FrameApi.class);
		// 57347 is 0xE003: echoBack can only throw it, while callBean carries the same code in its
		// returned result.
		assertEquals("57347/没有可用的服务节点", assertThrows(RuntimeException.class, () -> api.echoBack("x")).getMessage());
		assertEquals(0xE003, api.callBean(new FrameReq()).errno());
	}
	
	@Test
	void debugHostServesEveryInterface()
	{
		FindBase		base = new FindBase();
		base.setDebug("127.0.0.1:18499");
		// Once setDebug is called, the single configured address is returned for every interface,
		// and it is the same VHost instance each time.
		VHost			host = base.balance(FrameApi.class, "1.0", base.getHosts(FrameApi.class, "1.0"));
		assertEquals("127.0.0.1:18499", host.getAddr());
		assertSame(host, base.balance(Checked.class, "1.0", base.getHosts(Checked.class, "1.0")));
	}
	
	@Test
	void localImplementationIsCalledInPlace()
	{
		FindBase		base = new FindBase();
		// Registering FrameXYZ makes balance return the shared VHost.LOCAL, so calls run in this
		// JVM.
		base.addLocal(FrameXYZ.class);
		assertSame(VHost.LOCAL, base.balance(FrameApi.class, "1.0", base.getHosts(FrameApi.class, "1.0")));
		FrameApi		api = proxy(base, FrameApi.class);
		assertEquals("echo-back:here", api.echoBack("here"));
		FrameRef		ref = new FrameRef();
		// callRefer fills ref in place rather than returning it.
		api.callRefer(new FrameReq(), ref);
		assertEquals("com.brirazo.toolkits.sunjvm.JGlobal", ref.getLocal());
	}
	
	@Test
	void updateNeverShowsAHalfBuiltTopology()
	{
		FindBase		base = new FindBase();
		// Every update uses the same host and changes only clear (1 through 99), so a reader must
		// never find the host missing.
		String			topo = "{'clear':%d,'hosts':[{'host':'127.0.0.1:18498','test':'OK'}],'verns':[],"
			+ "'topos':[{'name':'frame','vern':'1.0','host':['127.0.0.1:18498']}]}";
		base.update(String.format(topo, 1));
		Thread			writer = new Thread(() -> { for (int i = 2; i < 100; i++) base.update(String.format(topo, i)); });
		writer.start();
		// Reads repeatedly on this thread for as long as the writer runs; a null means a topology
		// was seen while it was only partly replaced.
		while (writer.isAlive())
			assertNotNull(base.balance(FrameApi.class, "1.0", base.getHosts(FrameApi.class, "1.0")));
	}
	
	@Test
	void sweepPutsEveryLiveCallerBack() throws Exception
	{
		FindAlpha		alpha = new FindAlpha(new FindBase());
		BlockingQueue<HttpCaller>	queue = new LinkedBlockingQueue<>();
		// 21 callers are more than one sweep's 20, so overlapping sweeps must each put theirs back
		// for the count to stay at 21.
		for (int i = 0; i < 21; i++)
			queue.add(new HttpCaller("http://127.0.0.1:18497/x"));
		alpha.callmap.put("127.0.0.1:18497", queue);
		Thread			sweeper = new Thread(alpha);
		// Daemon, so the sweeper cannot keep the JVM running after the tests.
		sweeper.setDaemon(true);
		sweeper.start();
		// each interrupt ends one of the sweeper's waits, so its sweeps (20 callers each) run at once
		for (int i = 0; i < 50; i++, Thread.sleep(2))
			sweeper.interrupt();
		// Gives the interrupted sweeps time to finish before the queue is counted.
		Thread.sleep(200);
		assertEquals(21, queue.size());
	}
	
	@Test
	void listResultsAreReadAsDeclared() throws Exception
	{
		// Port 0 lets the system pick a free port, which is then read back for setDebug.
		HttpServer		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			// The client sends its call Base64-encoded, so the handler decodes the body, replies
			// with a nested list only to "nested", and sends no result at all otherwise.
			String		call = new String(Base64.getDecoder().decode(x.getRequestBody().readAllBytes()), "UTF-8");
			String		reply = call.contains("nested") ? "{\"errno\":0,\"result\":[[1,2],[3]]}" : "{\"errno\":0}";
			byte[]		bits = Base64.getEncoder().encode(reply.getBytes("UTF-8"));
			x.sendResponseHeaders(200, bits.length);
			x.getResponseBody().write(bits);
			x.close();
		});
		server.start();
		FindBase		base = new FindBase();
		base.setDebug("127.0.0.1:" + server.getAddress().getPort());
		Lists			api = proxy(base, Lists.class);
		assertEquals(Arrays.asList(Arrays.asList(1, 2), Arrays.asList(3)), api.nested());
		// A reply with no result field gives null, not an empty list.
		assertNull(api.none());
		server.stop(0);
	}
}
