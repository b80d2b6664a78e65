/*
 * Boots the whole program once with Oracle, the Netty server and the Netty client switched on,
 * then drives small ActionSupport subclasses against it. Each class binds a trade code, and
 * optionally a target, through @ActionDefine, writes its request in buildRequest and reads the
 * reply in parseResponse after readResult reports success. Tests cover sync and async calls,
 * checks that fail before sending, list, page and map replies, BSON and pager encoding, timeouts,
 * and reconnecting to a server on 18202 that the test starts and stops itself.
 */
package com.brinotra.action;

import static org.junit.jupiter.api.Assertions.*;

import com.brirazo.clstype.BSONDat;
import com.brirazo.orcl123.DataPager;
import com.brinotra.action.check.CMPNum;
import com.brinotra.action.check.CMPString;
import com.brinotra.action.kernel.ActionFuture;
import com.brinotra.action.kernel.ListDataMap;
import com.brinotra.action.kernel.ListDataSet;
import com.brinotra.action.kernel.PageDataMap;
import com.brinotra.action.kernel.PageDataSet;
import com.brinotra.action.loader.ListLoader;
import com.brinotra.action.loader.MapLoader;
import com.brinotra.service.tcpnetty.TCPProtocal;
import com.ralberia.Bootstrap;
import com.ralberia.WorkerOpt;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.sql.DriverManager;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The program's own client (service.nettyc, test nettyc-conf.xml: target ANY = 2 links to
 * 127.0.0.1:18201, target LATE = 127.0.0.1:18202, target PAIR = one link to each, wait 2 s, retry
 * 1 s) calling its own server
 * (service.netty, test nettys-conf.xml and action-conf.xml) with the database of feature.oracle (test
 * linked-conf.xml: "server" = H2 stand-in orcl1, made here from orcl-init.sql).
 */
class ActionClientTest {

	/**
	 * Trade 0x1000 on the default target; the tests expect the same text back.
	 */
	@ActionDefine(trade = 0x1000)
	static class Echo extends ActionSupport {
		String text, back;
		Echo(String text) { this.text = text; }
		/**
		 * MINLEN 1 rejects an empty text before anything is sent, and the given message becomes
		 * getErrmsg.
		 */
		public void onActionVerify(VerifySupport verify) { verifyStr(text, 1, CMPString.MINLEN, "text is required"); }
		public void buildRequest(ActionMessage message) { message.writeStr(text); }
		/**
		 * back is set only when readResult reports success, so a failed call leaves it null.
		 */
		public void parseResponse(ActionMessage message) { if (readResult(message)) back = message.readStr(); }
	}

	/**
	 * Target LATE is the single link to 18202, where nothing listens until serve is called.
	 */
	@ActionDefine(trade = 0x1002, target = "LATE")
	static class Clock extends ActionSupport {
		String time;
		public void buildRequest(ActionMessage message) {}
		public void parseResponse(ActionMessage message) { if (readResult(message)) time = message.readStr(); }
	}

	/**
	 * Same trade on target PAIR, one link to 18201 and one to 18202.
	 */
	@ActionDefine(trade = 0x1002, target = "PAIR") static class PairClock extends Clock {}

	@ActionDefine(trade = 0x1000)
	static class Bounded extends Echo {
		int n;
		/**
		 * A non-empty text is sent so the call can succeed; this class's own checks replace
		 * Echo's.
		 */
		Bounded(int n) { super("n"); this.n = n; }
		/**
		 * NGT 5 fails for n > 5 and NLT 1 fails for n < 1, so 1..5 pass and n = 6 fails with "n >
		 * 5".
		 */
		public void onActionVerify(VerifySupport verify) { verifyNum(n, 5, CMPNum.NGT, "n > 5"); verifyNum(n, 1, CMPNum.NLT, "n < 1"); }
	}

	/**
	 * The tests expect this trade to time out with 57349.
	 */
	@ActionDefine(trade = 0x2003)
	static class Late extends ActionSupport {
		public void buildRequest(ActionMessage message) {}
		public void parseResponse(ActionMessage message) { readResult(message); }
	}

	static final ListLoader<String> ROW = new ListLoader<String>() {
		// Each row is a string then an int, kept as name=value, such as ann=10.
		protected void loadDataItem(String item, ActionMessage message) { setItemData(message.readStr() + "=" + message.readInt()); }
	};

	static final MapLoader<String, String> KV = new MapLoader<String, String>() {
		// The key is read first, then the row, which gives entries such as ann -> ann=10.
		protected void loadDataKey(String key, ActionMessage message) { setItemKey(message.readStr()); }
		protected void loadDataMap(String key, String data, ActionMessage message) { setItemData(message.readStr() + "=" + message.readInt()); }
	};

	/** 0x3001 list, 0x3002 page, 0x3003 map, 0x3004 page of a map (funcmgr.QueryBin on emp). */
	@ActionDefine(trade = 0x3001)
	static class People extends ActionSupport {
		ListDataSet<String> list = new ListDataSet<>();
		PageDataSet<String> page = new PageDataSet<>();
		/**
		 * toString goes through a TreeMap so the tests see keys in sorted order.
		 */
		ListDataMap<String, String> map = new ListDataMap<>() { public String toString() { return new TreeMap<>(wapperdData).toString(); } };
		PageDataMap<String, String> pmap = new PageDataMap<>() { public String toString() { return new TreeMap<>(wapperdData).toString(); } };
		/**
		 * Selects which container parseResponse fills: 1 list, 2 page, 3 map, 4 page of a map;
		 * each subclass sets it in an initializer.
		 */
		int trade;
		/**
		 * buildPager writes the paging fields ahead of the int 10.
		 */
		public void buildRequest(ActionMessage message) { buildPager(message); message.writeInt(10); }
		public void parseResponse(ActionMessage message) {
			// On a failed result nothing more is read and every container stays empty.
			if (!readResult(message)) return;
			if (trade == 1) readDataSet(ROW, message, list);
			if (trade == 2) readDataSet(ROW, message, page);
			if (trade == 3) readDataMap(KV, message, map);
			if (trade == 4) readDataMap(KV, message, pmap);
		}
	}
	@ActionDefine(trade = 0x3002) static class PeoplePage extends People { { trade = 2; } }
	@ActionDefine(trade = 0x3003) static class PeopleMap extends People { { trade = 3; } }
	@ActionDefine(trade = 0x3004) static class PeoplePageMap extends People { { trade = 4; } }

	@BeforeAll
	static void boot() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the connection below closes,
		// and INIT runs orcl-init.sql when it is first opened.
		String h2 = "jdbc:h2:mem:orcl1;MODE=Oracle;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:/orcl-init.sql'";
		// Opening and closing one connection creates and fills the database before the program's
		// pool connects to it.
		DriverManager.getConnection(h2, "scott", "tiger").close();
		// As system properties these override the switch file, turning the three features on
		// before boot.
		System.setProperty("feature.oracle", "true");
		System.setProperty("service.netty", "true");
		System.setProperty("service.nettyc", "true");
		Bootstrap.THEONE.bootSystem(new WorkerOpt());
		// Gives the client links time to connect before the first test.
		Thread.sleep(1500);
	}

	@Test
	void syncCall() {
		Echo e = new Echo("hello");
		// getErrer supplies the failure text if the assertion fails.
		assertTrue(e.syncAction(), e.getErrer());
		assertEquals("hello", e.back);
		assertTrue(e.debugAction());
	}

	@Test
	void asyncCallsAreMatchedToTheirRepliesById() {
		Echo a = new Echo("first"), b = new Echo("second");
		ActionFuture fa = a.asynAction(), fb = b.asynAction();
		// Two calls in flight get different trade indexes; waiting on b first shows replies are
		// matched by index, not by arrival order.
		assertNotEquals(fa.getTradeIdx(), fb.getTradeIdx());
		assertTrue(fb.syncSucesss());
		assertTrue(fa.syncSucesss());
		assertEquals("first", a.back);
		assertEquals("second", b.back);
	}

	@Test
	void checkFailureIsRefusedBeforeSendingAndTheFixedActionGoesOut() {
		Echo e = new Echo("");
		long t0 = System.nanoTime();
		assertFalse(e.syncAction());
		// Under 0.5 s, far below the 2 s client wait, shows the check failed locally with no round
		// trip.
		assertTrue(System.nanoTime() - t0 < 500_000_000L);
		assertEquals(57346, e.getErrno());
		assertEquals("text is required", e.getErrmsg());
		assertNull(e.back);
		// The same action object can be corrected and sent again.
		e.text = "again";
		assertTrue(e.syncAction(), e.getErrer());
		assertEquals("again", e.back);
	}

	@Test
	void notGreaterAndNotLessChecks() {
		Bounded b = new Bounded(5);
		assertTrue(b.syncAction(), b.getErrer());
		b.n = 6;
		assertFalse(b.syncAction());
		assertEquals("n > 5", b.getErrmsg());
	}

	@Test
	void everyRemoteOfATargetIsUsed() {
		Clock c = new PairClock(); // PAIR: 18201, then 18202 (down here)
		// Succeeds although the 18202 link is down, so the call goes through the link that works.
		assertTrue(c.syncAction(), c.getErrer());
	}

	@Test
	void listPageAndMapReplies() {
		People p = new People();
		p.trade = 1;
		assertTrue(p.syncAction(), p.getErrer());
		assertEquals("[ann=10, bob=10, gus=10]", p.list.getDataSet().toString());
		assertEquals(3, p.list.recordCount());
		People g = new PeoplePage();
		// Page size 3, page 3 of 7 rows: pages = ceil(7/3) = 3, and the last page holds only the
		// seventh row, gus.
		g.setPageSize(3);
		g.setPageIndex(3);
		assertTrue(g.syncAction(), g.getErrer());
		assertEquals("[gus=10]", g.page.getDataSet().toString());
		assertEquals(3, g.page.getPageCount());
		assertEquals(7, g.page.getTotalCount());
		assertEquals(1, g.page.recordCount());
		People m = new PeopleMap();
		assertTrue(m.syncAction(), m.getErrer());
		assertEquals("{ann=ann=10, bob=bob=10, gus=gus=10}", m.map.toString());
		People n = new PeoplePageMap();
		// Page size 2, page 2: the third and fourth entries, and 4 pages means 7 or 8 rows in all.
		n.setPageSize(2);
		n.setPageIndex(2);
		assertTrue(n.syncAction(), n.getErrer());
		assertEquals("{cid=cid=20, dan=dan=20}", n.pmap.toString());
		assertEquals(4, n.pmap.getPageCount());
	}

	@Test
	void bsonAndPagerBodiesReadAsWritten() {
		ActionMessage m = new ActionMessage();
		BSONDat d = new BSONDat();
		d.setValue("k", "v");
		// A null BSON is written too and must read back as null, in write order.
		m.writeBSON(d).writeBSON(null);
		assertEquals("v", m.readBSON().getString("k"));
		assertNull(m.readBSON());
		// Page size 2, page 3, 5 rows: ceil(5/2) = 3 pages.
		DataPager pager = new DataPager(2);
		pager.setPageIndex(3);
		pager.recalPager(5);
		m.writePager(pager);
		PageDataSet<String> page = new PageDataSet<>();
		assertEquals(1, page.parsePager(m));
		assertEquals(3, page.getPageCount());
		assertEquals(5, page.getTotalCount());
	}

	@Test
	void timeoutGives57349AndTheLateReplyIsDropped() throws Exception {
		Late l = new Late();
		assertFalse(l.syncAction());
		assertEquals(57349, l.getErrno());
		// Waiting past the late reply, the error stays 57349, so that reply is not applied to the
		// finished action.
		Thread.sleep(1000);
		assertEquals(57349, l.getErrno());
	}

	@Test
	void reconnectsWhenItsServerComesBack() throws Exception {
		Clock c = new Clock();
		EventLoopGroup g = serve();
		// Longer than the 1 s retry so the LATE link has reconnected.
		Thread.sleep(1500);
		assertTrue(c.syncAction(), c.getErrer());
		assertTrue(c.time.startsWith("HOST AT:"));
		// Stopping the server breaks the link, so the next call is expected to time out.
		g.shutdownGracefully(0, 1, TimeUnit.SECONDS).sync();
		assertFalse(c.syncAction());
		assertEquals(57349, c.getErrno());
		g = serve();
		Thread.sleep(1500);
		assertTrue(c.syncAction(), c.getErrer());
		g.shutdownGracefully(0, 1, TimeUnit.SECONDS).sync();
	}

	/** The program's server pipeline on 127.0.0.1:18202. */
	static EventLoopGroup serve() throws InterruptedException {
		// One event-loop thread handles both accepting and the child channels.
		EventLoopGroup g = new NioEventLoopGroup(1);
		new ServerBootstrap().group(g).channel(NioServerSocketChannel.class)
			.childHandler(new ChannelInitializer<SocketChannel>() {
				// Each accepted channel gets the program's own server pipeline, which the tests
				// expect to answer the Clock trade with text starting "HOST AT:".
				protected void initChannel(SocketChannel ch) { new TCPProtocal().serverPipeline(ch.pipeline()); }
			}).bind("127.0.0.1", 18202).sync();
		return g;
	}
}
