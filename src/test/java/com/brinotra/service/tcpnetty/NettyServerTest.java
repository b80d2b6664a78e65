package com.brinotra.service.tcpnetty;

import static org.junit.jupiter.api.Assertions.*;

import com.brirazo.clstype.JSONDat;
import com.brinotra.service.tcpnetty.funcmgr.BusiCenter;
import com.ralberia.Bootstrap;
import com.ralberia.WorkerOpt;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.sql.DriverManager;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The started program with service.netty on, reached over a plain socket (test nettys-conf.xml:
 * 127.0.0.1:18201, read idle 4 s, write idle 1 s; test action-conf.xml names funcmgr.SuiteBin)
 * and feature.oracle (test linked-conf.xml: "server" on the H2 stand-in).
 */
class NettyServerTest {
	static final int PORT = 18201;

	@BeforeAll
	static void boot() throws Exception {
		// Set before boot so that the Netty service is started.
		System.setProperty("service.netty", "true");
		// made first with the configured user, before the providers that share it link
		DriverManager.getConnection("jdbc:h2:mem:orcl1;MODE=Oracle;DB_CLOSE_DELAY=-1", "scott", "tiger").close();
		System.setProperty("feature.oracle", "true");
		Bootstrap.THEONE.bootSystem(new WorkerOpt());
		// Returns on the first successful connection; after 50 tries, 100 ms apart, boot gives up
		// silently and the tests fail later.
		for (int i = 0; i < 50; i++) {
			try (Socket s = new Socket("127.0.0.1", PORT)) { return; } catch (IOException e) { Thread.sleep(100); }
		}
	}

	/** One decoded reply: header text and a reader on the body. */
	record Reply(int trade, String head, DataInputStream body) {
		/**
		 * Reads one big-endian int, the same layout that ints writes.
		 */
		int i() throws IOException { return body.readInt(); }
		String s() throws IOException {
			// Reads the 4-byte length that str writes, then that many UTF-8 bytes.
			byte[] b = new byte[body.readInt()];
			body.readFully(b);
			return new String(b, StandardCharsets.UTF_8);
		}
	}

	static byte[] str(String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		// Only the low byte of the length is filled in: "hello" gives 0,0,0,5, and lengths up to
		// 255 come out right, but 300 would be written as 44.
		return join(new byte[] {0, 0, 0, (byte) b.length}, b);
	}

	static byte[] ints(int... v) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		// Each value's DataOutputStream writes straight into the same buffer, so the ints end up
		// in order.
		for (int x : v) new DataOutputStream(bo).writeInt(x);
		return bo.toByteArray();
	}

	static byte[] join(byte[] a, byte[] b) {
		// copyOf pads a with zeros to the full length, then b is copied over the tail.
		byte[] r = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/** Frame: u16 length | i32 text length + 4 | i32 trade | "trade;idx;vern;node|" | body. */
	static byte[] frame(int trade, String idx, String vern, byte[] body) throws IOException {
		// For trade 4096, idx "abc" and vern "1.0.0", the text is "4096;abc;1.0.0;cli|", which is
		// 19 bytes.
		byte[] text = (trade + ";" + idx + ";" + vern + ";cli|").getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bo);
		// The short counts everything after itself: the header-length int, the trade int, the text
		// and the body, so the example above with an empty body gives 8+19=27.
		out.writeShort(8 + text.length + body.length);
		// The header length includes the 4-byte trade int that comes before the text.
		out.writeInt(text.length + 4);
		out.writeInt(trade);
		out.write(text);
		out.write(body);
		return bo.toByteArray();
	}

	static Reply read(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		// Read as unsigned, so frame lengths up to 65535 stay positive.
		byte[] all = new byte[in.readUnsignedShort()];
		in.readFully(all);
		DataInputStream fr = new DataInputStream(new java.io.ByteArrayInputStream(all));
		// Subtracts the trade int's 4 bytes; after the text is read, fr is positioned at the start
		// of the body.
		byte[] text = new byte[fr.readInt() - 4];
		int trade = fr.readInt();
		fr.readFully(text);
		return new Reply(trade, new String(text, StandardCharsets.UTF_8), fr);
	}

	/** Sends one request and reads its reply, passing over the server's heartbeats. */
	static Reply call(Socket s, int trade, String idx, String vern, byte[] body) throws IOException {
		s.getOutputStream().write(frame(trade, idx, vern, body));
		Reply r;
		while ((r = read(s)).trade() == -1);
		return r;
	}

	static Socket open() throws IOException {
		Socket s = new Socket("127.0.0.1", PORT);
		// A 3 s timeout makes a missing reply fail the test instead of hanging it.
		s.setSoTimeout(3000);
		return s;
	}

	@Test
	void frameworkHandlersAnswerOnOneConnection() throws Exception {
		try (Socket s = open()) {
			Reply r = call(s, 0x1000, "abc", "1.0.0", str("hello"));
			// 4096 is 0x1000; the reply header repeats the trade, idx and version.
			assertTrue(r.head().startsWith("4096;abc;1.0.0;"), r.head());
			assertEquals(0, r.i());
			assertEquals("hello", r.s());
			r = call(s, 0x1001, "abd", "1.0.0", new byte[0]);
			assertEquals(0, r.i());
			assertEquals(0, r.body().available());
			r = call(s, 0x1002, "abe", "1.0.0", new byte[0]);
			assertEquals(0, r.i());
			assertTrue(r.s().startsWith("HOST AT:20"));
			r = call(s, 0x1003, "abf", "1.0.0", new byte[0]);
			assertEquals(0, r.i());
			assertTrue(r.s().startsWith("ORACLE AT:20"));
			r = call(s, 0x1001, "ид", "1.0.0", new byte[0]); // header text longer in bytes than in chars
			// The two characters of idx take four UTF-8 bytes, so the server must count the header
			// length in bytes; 4097 is 0x1001.
			assertTrue(r.head().startsWith("4097;ид;1.0.0;"), r.head());
		}
	}

	@Test
	void configuredHandlerIsKeyedByTradeAndVersion() throws Exception {
		try (Socket s = open()) {
			// The same body is sent under three versions: 1.0.0 answers 7, which matches 3+4, and
			// 2.0.0 answers 12, which matches 3*4.
			byte[] body = join(str("ann"), ints(3, 4));
			Reply r = call(s, 0x2001, "k1", "1.0.0", body);
			assertEquals(0, r.i());
			assertEquals("ann", r.s());
			assertEquals(7, r.i());
			r = call(s, 0x2001, "k2", "2.0.0", body);
			assertEquals(0, r.i());
			assertEquals("ann", r.s());
			assertEquals(12, r.i());
			r = call(s, 0x2001, "k3", "9.0.0", body);
			assertEquals(0xE001, r.i());
			// 8193 is 0x2001: the error names the trade in decimal, the requested version and the
			// idx.
			assertEquals("处理器[8193,V=9.0.0,IX=k3]没有定义", r.s());
			r = call(s, 0x7777, "k4", "1.0.0", new byte[0]);
			assertEquals(0xE001, r.i());
			// 30583 is 0x7777, a trade with no handler at all.
			assertEquals("处理器[30583,V=1.0.0,IX=k4]没有定义", r.s());
		}
	}

	@Test
	void overloadedHandlersRunByTheirParameters() throws Exception {
		try (Socket s = open()) {
			Reply r = call(s, 0x2004, "o1", "1.0.0", new byte[0]);
			assertEquals(0, r.i());
			assertEquals("bin", r.s());
		}
		JSONDat rsp = new JSONDat();
		// The same trade, called directly with the string key "2004" and JSON data, runs the JSON
		// overload instead of the binary one.
		BusiCenter.CENTER.processFunction("2004", "1.0.0", new JSONDat(), rsp);
		assertEquals("{\"twin\":\"json\"}", JSONDat.export(rsp));
	}

	@Test
	void startFailsWhenItsPortIsTaken() {
		// started once already: its own listener holds 127.0.0.1:18201
		assertThrows(java.net.BindException.class, NettyServer.Service::startComponent);
	}

	@Test
	void handlerFailureReplacesWhatItWrote() throws Exception {
		try (Socket s = open()) {
			Reply r = call(s, 0x2002, "f1", "1.0.0", new byte[0]);
			assertEquals(0xE00B, r.i());
			assertEquals("业务功能执行出现异常", r.s());
			// Nothing the failing handler wrote is kept: the body holds only the code and the
			// message.
			assertEquals(0, r.body().available());
			// echo with no body: readStr fails before anything is written
			r = call(s, 0x1000, "f2", "1.0.0", new byte[0]);
			assertEquals(0xE00B, r.i());
		}
	}

	@Test
	void badHeadersAreDroppedAndTheLinkGoesOn() throws Exception {
		try (Socket s = open()) {
			byte[] f = frame(0x1001, "b1", "1.0.0", new byte[0]);
			// Bytes 2 to 5 hold the header-length int, so f[5] is its low byte, and 100 claims a
			// header longer than the whole frame.
			f[5] = 100; // header length beyond the frame
			s.getOutputStream().write(f);
			// A second bad frame: length 13 is 4+4+5, and header length 9 is 4 plus "4097|", so
			// the text lacks the idx and vern fields.
			s.getOutputStream().write(join(new byte[] {0, 13}, join(ints(9, 0x1001), "4097|".getBytes())));
			// A well-formed call still gets a reply, so the connection survived both bad frames.
			Reply r = call(s, 0x1001, "b3", "1.0.0", new byte[0]);
			assertTrue(r.head().startsWith("4097;b3;"), r.head());
			assertEquals(0, r.i());
		}
	}

	@Test
	void resetLinkIsLogged() throws Exception {
		java.io.PrintStream out = System.out;
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		System.setOut(new java.io.PrintStream(seen, true));
		try (Socket s = open()) {
			call(s, 0x1001, "r1", "1.0.0", new byte[0]);
			// A linger time of 0 makes close send a reset instead of a normal close.
			s.setSoLinger(true, 0); // the close resets the link
		}
		// Gives the server time to log the reset before System.out is restored.
		Thread.sleep(500);
		System.setOut(out);
		assertTrue(seen.toString().contains("Connection reset"), seen.toString());
	}

	@Test
	void heartbeatsAndReadIdleClose() throws Exception {
		try (Socket s = open()) {
			s.getOutputStream().write(frame(-1, "FFFFFF-FFFF-FFFFF", "1.0.0", new byte[0]));
			// The client's own -1 frame gets no reply; this heartbeat is the one the server sends
			// after 1 s of write idle.
			Reply r = read(s); // not an answer to ours: the server's own after 1 s idle
			assertEquals(-1, r.trade());
			assertTrue(r.head().startsWith("-1;FFFFFF-FFFF-FFFFF;1.0.0;"), r.head());
			assertEquals(0, r.body().available());
			long t0 = System.currentTimeMillis();
			// 8 s is longer than the 4 s read idle, so EOF comes from the server closing, not from
			// a timeout, which would throw SocketTimeoutException.
			s.setSoTimeout(8000);
			// The loop consumes the server's heartbeats until the server closes the link because
			// the client has sent nothing.
			assertThrows(EOFException.class, () -> { while (true) read(s); });
			// The close must come within 6 s, near the configured 4 s read idle.
			assertTrue(System.currentTimeMillis() - t0 < 6000);
		}
	}
}
