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
		@VarRule(check = Refuse.class)
		FrameRes callBean(FrameReq request);
		
		@VarRule(check = Refuse.class, value = "absent")
		String echoBack(String content);
	}
	
	public static class Refuse
	{
		public int checkCallBean(FrameReq request)
		{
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
		assertEquals("57351/请求参数检验失败", e.getMessage());
	}
	
	@Test
	void noHostGivesNoHostError()
	{
		FrameApi		api = proxy(new FindBase(), FrameApi.class);
		assertEquals("57347/没有可用的服务节点", assertThrows(RuntimeException.class, () -> api.echoBack("x")).getMessage());
		assertEquals(0xE003, api.callBean(new FrameReq()).errno());
	}
	
	@Test
	void debugHostServesEveryInterface()
	{
		FindBase		base = new FindBase();
		base.setDebug("127.0.0.1:18499");
		VHost			host = base.balance(FrameApi.class, "1.0", base.getHosts(FrameApi.class, "1.0"));
		assertEquals("127.0.0.1:18499", host.getAddr());
		assertSame(host, base.balance(Checked.class, "1.0", base.getHosts(Checked.class, "1.0")));
	}
	
	@Test
	void localImplementationIsCalledInPlace()
	{
		FindBase		base = new FindBase();
		base.addLocal(FrameXYZ.class);
		assertSame(VHost.LOCAL, base.balance(FrameApi.class, "1.0", base.getHosts(FrameApi.class, "1.0")));
		FrameApi		api = proxy(base, FrameApi.class);
		assertEquals("echo-back:here", api.echoBack("here"));
		FrameRef		ref = new FrameRef();
		api.callRefer(new FrameReq(), ref);
		assertEquals("com.brirazo.toolkits.sunjvm.JGlobal", ref.getLocal());
	}
}
