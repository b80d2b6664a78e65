/*
 * Checks the error-code texts, hex coding, the MD5 and MD2 digests, and StrsUtil's literal string
 * helpers.
 */
package com.brirazo.toolkits;

import static org.junit.jupiter.api.Assertions.*;

import com.brinotra.FrmwkCode;
import com.brinotra.rpcjson.toolkits.RPCCode;
import com.brirazo.clstype.tagging.process.ErrorProxy;
import com.brirazo.secures.MD2;
import com.brirazo.secures.MD5;

import org.junit.jupiter.api.Test;

class ToolkitsTest {
	@Test
	void errorCodeTexts() {
		assertEquals("数据库服务当前不可用", FrmwkCode.errnoExplain(57366));
		assertEquals("没有可用的服务节点", ErrorProxy.errnoExplain(RPCCode.NO_HOST));
		// RPCCode.B_RPC has no text of its own: the framework's text for 0xE001 stands
		assertEquals("请求的功能没有定义", ErrorProxy.errnoExplain(0xE001));
		// A code with no text gets a message that contains the number.
		assertTrue(ErrorProxy.errnoExplain(12345).contains("12345"));
	}

	@Test
	void hexAndDigests() {
		byte[] raw = {0, 15, -1, 127};
		// enhex writes lower case, and unhex also takes upper case.
		assertEquals("000fff7f", CodeUtil.enhex(raw));
		assertArrayEquals(raw, CodeUtil.unhex("000FFF7F"));
		// These are the known MD5 and MD2 digests of "abc".
		assertEquals("900150983cd24fb0d6963f7d28e17f72", CodeUtil.enhex(MD5.digest2Bytes("abc".getBytes())));
		assertEquals("da853b0d3f88d99b30283a69e6ded6bb", MD2.digest2String("abc"));
	}

	@Test
	void literalSplitAndPadding() {
		// The separator is taken literally, so "." is not a pattern, and the empty piece between
		// ";;" is kept.
		assertArrayEquals(new String[] {"a.b", "", "c"}, StrsUtil.split("a.b;;c", ";"));
		assertEquals("x*y", StrsUtil.replace("x.y", ".", "*"));
		assertEquals("abcd", StrsUtil.remove("ab-cd-", "-"));
		assertEquals("000000ff", StrsUtil.padhead(8, "ff", "0"));
		assertEquals("--ab---", StrsUtil.padboth(7, "ab", "-"));
		// Input longer than the width is returned whole, not cut.
		assertEquals("toolong", StrsUtil.padhead(3, "toolong", "0"));
		assertEquals("a|b", StrsUtil.concat("|", "a", "b"));
	}
}
