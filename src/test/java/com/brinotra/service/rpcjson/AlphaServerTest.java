/*
 * Boots the program as an Alpha server and calls its frame service both through a cglib proxy and
 * with raw HTTP POSTs to /rpcjson. The boot tries a ?ping up to 100 times, 100 ms apart, then sets
 * NSLookup's debug host so that lookup proxies reach this server. send builds each POST and adds
 * the f-base64 header only when asked. proxy builds a HelpProxy with an explicit client and
 * password, so a wrong password can be tried. The tests cover every proxy method, ping and config,
 * refused authentication, plain and Base64 bodies, and what the log shows.
 */
package com.brinotra.service.rpcjson;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brinotra.rpcjson.lookup.HelpProxy;
import com.brinotra.rpcjson.lookup.NSLookup;
import com.brinotra.service.rpcjson.hosted.iframe.FrameApi;
import com.brinotra.service.rpcjson.hosted.iframe.FrameRef;
import com.brinotra.service.rpcjson.hosted.iframe.FrameReq;
import com.brinotra.service.rpcjson.hosted.iframe.FrameRes;
import com.ralberia.Bootstrap;
import com.ralberia.WorkerOpt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.cglib.proxy.Enhancer;

/**
 * The program booted with service.alpha and global.rpcrpc (test rpcsvc-conf.xml: 127.0.0.1:18420,
 * user client/passwd), called through the proxy and over plain HTTP.
 */
class AlphaServerTest
{
	static final String		HOST = "127.0.0.1:18420";
	static final String		URL = "http://" + HOST + "/rpcjson";
	static final HttpClient	HTTP = HttpClient.newHttpClient();
	
	static
	{
		// Set before boot, which happens in @BeforeAll.
		System.setProperty("service.alpha", "true");
		System.setProperty("global.rpcrpc", "true");
	}
	
	@BeforeAll
	static void boot() throws Exception
	{
		Bootstrap.THEONE.bootSystem(new WorkerOpt());
		for (int i = 0; i < 100; i++)
		{
			try
			{
				// An IOException means the listener is not up yet; any other exception leaves boot
				// at once.
				send("?ping", null, "");
				break;
			}
			catch (IOException e)
			{
				Thread.sleep(100);
			}
		}
		// Set only after the server answers, so every NSLookup proxy goes straight to it.
		NSLookup.setDebug(HOST);
	}
	
	static HttpResponse<String> send(String query, String base64, String body) throws Exception
	{
		// The query picks ?ping or ?config; an empty query carries a JSON-RPC call in the body.
		HttpRequest.Builder	b = HttpRequest.newBuilder(URI.create(URL + query)).POST(HttpRequest.BodyPublishers.ofString(body));
		// With this header the server decodes a Base64 body and Base64-encodes its reply, as the
		// Base64 test checks.
		if ( base64 != null )
			b.header("f-base64", base64);
		return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}
	
	static FrameApi proxy(String client, String passwd)
	{
		// Uses NSLookup's base, so the debug host set in boot applies here too.
		HelpProxy		helper = new HelpProxy(NSLookup.getBase());
		helper.setItftype(FrameApi.class);
		helper.setClient(client);
		helper.setPasswd(passwd);
		helper.setService("frame");
		helper.setVersion("1.0");
		Enhancer		enhance = new Enhancer();
		enhance.setCallback(helper);
		enhance.setSuperclass(FrameApi.class);
		return (FrameApi) enhance.create();
	}
	
	@Test
	void proxyCallsEachMethodOverLoopback()
	{
		FrameApi		api = NSLookup.lookup(FrameApi.class);
		assertEquals("echo-back:hello", api.echoBack("hello"));
		long			sent = System.nanoTime();
		long			offset = api.offset(sent);
		// the server in this JVM answers its clock less the stamp: within the call's own time
		assertTrue(offset >= 0 && offset <= System.nanoTime() - sent, String.valueOf(offset));
		assertEquals(3, api.makeInt(3).size());
		List<FrameRes>	beans = api.makeBean(2);
		// The elements come back as FrameRes, not as generic JSON objects, so the declared element
		// type is used.
		assertEquals(FrameRes.class, beans.get(1).getClass());
		assertEquals(2, api.countSize(Arrays.asList(new FrameReq(), new FrameReq())));
		assertEquals("callBean-func", api.callBean(new FrameReq()).getContent());
		// by-reference: the RPCRes argument and the @VarRef argument come back filled
		FrameRes		res = new FrameRes();
		api.callBean(new FrameReq(), res);
		assertEquals("callBean-void-func", res.getContent());
		FrameRef		ref = new FrameRef();
		api.callRefer(new FrameReq(), ref);
		assertEquals("com.brirazo.toolkits.sunjvm.JGlobal", ref.getLocal());
	}
	
	@Test
	void pingAndConfigAnswerPlain() throws Exception
	{
		// One echoBack call is made first, so the config stats include an entry for it.
		NSLookup.lookup(FrameApi.class).echoBack("x");
		// Ping answers with a timestamp shaped like yyyy-MM-dd HH:mm:ss.SSS.
		assertTrue(send("?ping", null, "").body().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
		JSONObject		report = JSON.parseObject(send("?config", null, "").body());
		assertEquals(HOST, report.getString("host"));
		assertEquals("rpcjson", report.getString("api"));
		JSONObject		table = report.getJSONArray("table").getJSONObject(0);
		assertEquals("frame", table.getString("name"));
		// vern is a JSON array of the service's versions.
		assertEquals("[\"1.0\"]", table.getString("vern"));
		// At least one echoBack stats entry must hold a value of 1 or more at index 2.
		assertTrue(report.getJSONArray("stats").toJavaList(JSONObject.class).stream()
			.anyMatch(s -> "echoBack".equals(s.getString("mthd")) && s.getJSONArray("stat").getLongValue(2) >= 1));
	}
	
	@Test
	void wrongPasswordIsRefusedAlsoInVoidMethods()
	{
		FrameApi		api = proxy("client", "wrong");
		RuntimeException	e = assertThrows(RuntimeException.class, () -> api.echoBack("x"));
		// 57353 is 0xE009, the same code the void call below receives in its argument.
		assertEquals("57353/执行过程异常", e.getMessage());
		// a void method carries the error in its RPCRes argument
		FrameRes		res = new FrameRes();
		api.callBean(new FrameReq(), res);
		assertEquals(0xE009, res.errno());
		assertNull(res.getContent());
	}
	
	@Test
	void plainAndBase64BodiesGiveTheSameCall() throws Exception
	{
		// A JSON-RPC call: method is service.method, params holds the arguments, and client and
		// passwd authenticate.
		String			call = "{\"id\":7,\"client\":\"client\",\"passwd\":\"passwd\",\"method\":\"frame.echoBack\",\"params\":[\"x\"]}";
		HttpResponse<String>	plain = send("", null, call);
		// A plain request gets a plain reply, with no f-base64 header.
		assertFalse(plain.headers().firstValue("f-base64").isPresent());
		JSONObject		r1 = JSON.parseObject(plain.body());
		HttpResponse<String>	coded = send("", "yes", Base64.getEncoder().encodeToString(call.getBytes("UTF-8")));
		assertEquals("yes", coded.headers().firstValue("f-base64").get());
		JSONObject		r2 = JSON.parseObject(new String(Base64.getDecoder().decode(coded.body()), "UTF-8"));
		assertEquals("echo-back:x", r1.getString("result"));
		// Once decoded, the Base64 reply equals the plain one field for field, id 7 included.
		assertEquals(r1, r2);
		// an error in a void method is an error on the wire too (with its stack in expdump)
		String			bad = "{\"id\":8,\"client\":\"client\",\"passwd\":\"bad\",\"method\":\"frame.callBean\",\"params\":[{},{}]}";
		JSONObject		r3 = JSON.parseObject(send("", null, bad).body());
		assertEquals(0xE009, r3.getIntValue("errno"));
		assertEquals(0xE009, r3.getJSONObject("error").getIntValue("code"));
		assertTrue(r3.getString("expdump").contains("用户[client]认证失败"));
		// params left out: no arguments, so echoBack's count does not match
		String			none = "{\"id\":9,\"client\":\"client\",\"passwd\":\"passwd\",\"method\":\"frame.echoBack\"}";
		// 0xE006 is the code returned for a method called with the wrong number of arguments.
		assertEquals(0xE006, JSON.parseObject(send("", null, none).body()).getIntValue("errno"));
	}
	
	@Test
	void logsShowNoPasswordAndAFailedBind() throws Exception
	{
		PrintStream		out = System.out;
		ByteArrayOutputStream	log = new ByteArrayOutputStream();
		// The server logs to System.out, so the log is captured here as UTF-8.
		System.setOut(new PrintStream(log, true, "UTF-8"));
		try
		{
			NSLookup.lookup(FrameApi.class).echoBack("x");
			// a second start on the same address cannot bind
			AlphaServer.Service.startComponent();
			// Polls up to 50 times, 100 ms apart, because the bind failure can be logged after
			// startComponent returns.
			for (int i = 0; i < 50 && !log.toString("UTF-8").contains("绑定地址"); i++)
				Thread.sleep(100);
		}
		finally
		{
			// Restored before asserting, so a failed assertion does not leave output captured.
			System.setOut(out);
		}
		String			text = log.toString("UTF-8");
		assertTrue(text.contains("auth=client/***") && !text.contains("passwd"), text);
		assertTrue(text.contains("监听端口失败") && !text.contains("监听端口成功"), text);
	}
}
