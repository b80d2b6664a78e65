/*
 * Runs the Oracle link layer against in-memory H2 databases in Oracle mode, which the static block
 * creates from their init scripts before Bootstrap prepares the providers. Most tests borrow a
 * link through on(), which hands the work to OracleProxy.doOracle under a provider id and fails
 * unless it reports success. Other tests take links straight from OracleLink.MANAGER or a provider
 * and check the OrclStats counters for created, released and destroyed links. All tests share the
 * emp rows, so a test that changes a flag puts it back afterwards.
 */
package com.brirazo.orcl123;

import static org.junit.jupiter.api.Assertions.*;

import com.brirazo.clstype.JXMLDat;
import com.brirazo.metrics.OrclSpin;
import com.brirazo.orcl123.core.ArrMode;
import com.brirazo.orcl123.core.SQLAction;
import com.brirazo.orcl123.core.SQLSpcall;
import com.brirazo.orcl123.driver.oracle.OraConnect;
import com.brirazo.orcl123.driver.oracle.OraProvider;
import com.brirazo.orcl123.toolkit.DBSecure;
import com.brirazo.orcl123.toolkit.ResultTodo;
import com.brirazo.toolkits.CallUtil;
import com.ralberia.Bootstrap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * The Oracle layer as Bootstrap configures it from the test linked-conf.xml (feature.oracle on),
 * on the H2 stand-in: databases orcl1 and orcl2 are made first from orcl-init*.sql.
 */
public class OracleLinkTest {
	/**
	 * The first %s is the database name and the second is the classpath script that INIT runs on
	 * each new connection. DB_CLOSE_DELAY=-1 keeps an in-memory database alive after its last
	 * connection closes, so the databases opened and closed at once below still exist when the
	 * providers link to them.
	 */
	static final String H2 = "jdbc:h2:mem:%s;MODE=Oracle;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:/%s'";
	static {
		try {
			DriverManager.getConnection(String.format(H2, "orcl1", "orcl-init.sql"), "scott", "tiger").close();
			DriverManager.getConnection(String.format(H2, "orcl2", "orcl-init2.sql"), "scott", "tiger").close();
		} catch (Exception e) {
			// Failing the class initializer makes every test in the class error out, instead of
			// running against tables that were never created.
			throw new ExceptionInInitializerError(e);
		}
		// The property has to be set before prepare(), so that the Oracle feature is on when
		// Bootstrap reads its configuration.
		System.setProperty("feature.oracle", "true");
		Bootstrap.THEONE.prepare();
		// array types are bound to the links made after this (the first ones 1 s after configure)
		OracleLink.MANAGER.findProvider("server").bindArray(ArrMode.IntArr);
	}

	/**
	 * Work lets a lambda throw checked exceptions and assertion errors. on() passes it to doOracle
	 * and asserts the boolean that doOracle returns.
	 */
	interface Work { void run(OraConnect c) throws Throwable; }
	static void on(String id, Work work) {
		assertTrue(OracleProxy.doOracle(c -> work.run(c), id));
	}
	/**
	 * Joins one column's values over every row with commas, so ids 1, 2 and 7 give "1,2,7" and an
	 * empty result gives "".
	 */
	static String col(QueryResult r, String name) {
		List<String> vals = new ArrayList<>();
		for (int i = 0; i < r.rowCount(); i++) vals.add(r.value(i, name));
		return String.join(",", vals);
	}

	@Test
	void queryUpdateAndBatch() {
		on("server", c -> {
			// Dept 10 holds ids 1, 2 and 7. Column names come back upper-cased, yet value() finds
			// both "id" and "PAY", so the lookup ignores case.
			QueryResult r = c.query("select id,name,pay,hired,active from emp where dept=10 order by id");
			assertEquals("ID,NAME,PAY,HIRED,ACTIVE", String.join(",", r.meta_arr));
			assertEquals("1,2,7", col(r, "id"));
			assertEquals("1500.5", r.value(0, "PAY"));
			assertEquals("2024-05-06 07:08:09.0", r.value(0, "HIRED"));
			assertTrue(r.boolValue(0, "ACTIVE"));
			// Id 7 is set inactive here and made active again at the end, so the other tests still
			// see the original data. batch returns one QueryResult per statement, in the order
			// given, and the count of 3 includes id 7.
			assertEquals(1, c.update("update emp set active='F' where id=7"));
			QueryResult[] rs = c.batch("select active from emp where id=7", "select count(*) from emp where active='F'");
			assertEquals("F", rs[0].value());
			assertEquals(3, rs[1].intValue());
			assertEquals(1, c.update("update emp set active='T' where id=7"));
		});
	}

	@Test
	void sqlActionBindsEachType() {
		on("server", c -> {
			// nextSQL appends a second clause to the same statement. "#nothing is null" can only
			// hold if setNull binds an SQL null.
			SQLAction q = new SQLAction("select id from emp where dept=#dept and pay>#pay and id<#idmax");
			q.nextSQL("and name<>#name and hired>=#since and #nothing is null order by id");
			q.setNumber("dept", 10);
			q.setNumber("pay", 1200.0d);
			q.setNumber("idmax", 100L);
			q.setString("name", "o'neil");
			q.setDateTime19("since", "2024-05-06 07:08:09");
			q.setNull("nothing");
			// With pay over 1200 and hired at or after 2024-05-06 07:08:09, only id 1 matches.
			// Setting since again with a yyyyMMdd date and pay to 1000 widens the match to 1, 2
			// and 7, so a later set call replaces the earlier value of the same field.
			assertEquals("1", col(c.query(q), "ID"));
			q.setDateTime08("since", "20190101");
			q.setNumber("pay", new BigDecimal("1000"));
			assertEquals("1,2,7", col(c.query(q), "ID"));
			// Page 2 at one row per page is the second of 1, 2 and 7.
			assertEquals("2", col(c.pquery(q, 2, 1), "ID"));
			SQLAction in = new SQLAction("select id from emp where id in (#ids) and name in (#names) order by id");
			// setInclude expands each list into the IN clause. Only ids 1 and 7 also carry one of
			// the listed names.
			in.setInclude("ids", 1, 2, 7);
			in.setInclude("names", "ann", "o'neil", "gus");
			assertEquals("1,7", col(c.query(in), "ID"));
			SQLAction quotes = new SQLAction("select #quote||'|'||#empty from dual");
			quotes.setString("quote", "'");
			quotes.setString("empty", "");
			// The expected "'|" shows that a lone quote keeps its value and that the empty string
			// adds nothing.
			assertEquals("'|", c.query(quotes).value());
			// name is a prefix of name_new. The update must still match one row, so #name may not
			// be substituted inside #name_new.
			SQLAction u = new SQLAction("update emp set name=#name_new where name=#name");
			u.setString("name", "bob");
			u.setString("name_new", "bob");
			assertEquals(1, c.update(u));
		});
	}

	@Test
	void countAndPages() {
		on("server", c -> {
			String q = "select id,name from emp order by id";
			// 7 rows at 3 per page give ceil(7/3) = 3 pages.
			DataPager pager = c.pcount(q, 3);
			assertEquals(7, pager.getTotalCount());
			assertEquals(3, pager.getPageCount());
			// Page 4 lies past the end and gives "", hence the trailing "|".
			assertEquals("1,2,3|4,5,6|7|", col(c.pquery(q, 1, 3), "ID") + "|" + col(c.pquery(q, 2, 3), "ID") + "|"
					+ col(c.pquery(q, 3, 3), "ID") + "|" + col(c.pquery(q, 4, 3), "ID"));
			// LOCROW is the position in the whole ordered result, so the single row on page 3 is
			// row 7.
			assertEquals("7", c.pquery(q, 3, 3).value(0, "LOCROW"));
			// pquery sets the record count of the pager to the rows on its page: 1 on page 3.
			DataPager page3 = new DataPager(3);
			page3.setPageIndex(3);
			QueryResult r = c.pquery(q, page3);
			assertEquals(1, page3.getRecordCount());
			assertEquals(1, r.rowCount());
			// A count of zero gives zero pages, not one.
			assertEquals(0, c.pcount("select id from emp where id<0", 3).getPageCount());
		});
	}

	@Test
	void pagerEdges() {
		// Page size 10 on page 3. 23 records give 3 pages, the last holding 23 - 20 = 3. 30
		// records fill page 3 with 10. Page 4 is then past the end, so needQuery is false.
		DataPager pager = new DataPager(10);
		pager.setPageIndex(3);
		pager.recalPager(23);
		assertEquals(3, pager.getPageCount());
		assertEquals(3, pager.getRecordCount());
		pager.recalPager(30);
		assertEquals(10, pager.getRecordCount());
		pager.setPageIndex(4);
		assertFalse(pager.needQuery());
		assertEquals(0, new DataPager(0, 5).getPageCount());
	}

	@Test
	void proceduresInOutAndErrors() {
		on("server", c -> {
			// One IN and two OUT parameters give three marks. In OraProcs, CNT is count(*) over
			// the dept 20 rows and TOP is the name on the first row by descending pay.
			SQLSpcall dept = new SQLSpcall("p_dept").nextInParam(20).bindLongOutParam("CNT").bindStrOutParam("TOP");
			assertEquals("{ CALL p_dept(?,?,?) }", dept.sqlstr());
			c.callsp(dept);
			assertEquals(2L, dept.getResult("CNT"));
			assertEquals("dan", dept.strResult("TOP"));
			// bindErrParam adds the C_ERRNO and C_ERRMSG OUT pair. Pay of id 3 goes up by 1.5 to
			// 901.5, and this change stays for later tests.
			SQLSpcall pay = new SQLSpcall("p_pay").nextInParam(3, new BigDecimal("1.5")).bindErrParam();
			c.callsp(pay);
			assertTrue(pay.isSuccess());
			assertEquals("901.5", c.query("select pay from emp where id=3").value());
			SQLSpcall miss = new SQLSpcall("p_pay").nextInParam(99, BigDecimal.ONE).bindErrParam();
			c.callsp(miss);
			assertFalse(miss.isSuccess());
			// There is no id 99, so OraProcs returns 1403 and a message, and getErrInfo joins the
			// two with ':'.
			assertEquals("1403:no such emp 99", miss.getErrInfo());
			// C_ERRMSG is preset to null, and the OUT value from the call replaces it with "ok".
			// Adding zero leaves pay unchanged.
			SQLSpcall nullout = new SQLSpcall("p_pay").nextInParam(3, BigDecimal.ZERO).bindErrParam().updateParam("C_ERRMSG", null);
			c.callsp(nullout);
			assertEquals("ok", nullout.getErrMsg());
			// The int array is bound through the array type set up in the static block. Ids 1 and
			// 2 exist and 99 does not, so FOUND is 2 and TOTAL is the sum of their pay.
			SQLSpcall arr = new SQLSpcall("p_arr").nextInArray(ArrMode.IntArr, new int[] {1, 2, 99})
					.bindIntOutParam("FOUND").bindDoubleOutParam("TOTAL");
			c.callsp(arr);
			assertEquals(2, arr.intResult("FOUND"));
			assertEquals(2700.5d, arr.doubleResult("TOTAL"));
		});
	}

	@Test
	void sqlErrorDropsTheLink() {
		// The counter snapshot must be taken before the connect, so the delta below counts only
		// this link.
		OrclSpin.OrclStats stat = OracleLink.MANAGER.findProvider("server").fetchCounter();
		long destroyed = stat.destroy.get();
		OraConnect c = OracleLink.MANAGER.requestConnect("server");
		try {
			RuntimeException e = assertThrows(RuntimeException.class, () -> c.query("select nosuch from emp"));
			// The RuntimeException wraps the SQLException, and the link keeps the same code in its
			// errcode field, read here by reflection.
			assertEquals(42122, ((java.sql.SQLException) e.getCause()).getErrorCode());
			assertEquals(42122, CallUtil.getField(c, "errcode"));
			assertThrows(RuntimeException.class, () -> c.callsp(new SQLSpcall("p_nosuch").nextInParam(1)));
		} finally {
			c.release();
		}
		// Releasing a link that had an SQL error destroys it rather than pooling it. The check
		// right after shows the provider still serves a working link.
		assertEquals(destroyed + 1, stat.destroy.get());
		on("server", x -> assertEquals("2", x.query("SELECT 1+1 FROM DUAL").value()));
	}

	@Test
	void clusterMergeSortAndStrategy() {
		LinkCluster cluster = OracleLink.MANAGER.getCluster();
		String q = "select id,name from emp where dept=10 and id<>7";
		// The G1 members' rows are merged: dept 10 without id 7 gives 1, 2, 11 and 12.
		MultiResult m = cluster.queryCluster("G1", q);
		assertEquals("1,2,11,12", col(m, "ID"));
		m.sortByString("NAME");
		assertEquals("abe,ann,bob,cal", col(m, "NAME"));
		// The comparator gets raw row arrays, where index 0 is ID, and b - a sorts in descending
		// order.
		m.sortByCustom((a, b) -> Integer.parseInt(b[0]) - Integer.parseInt(a[0]));
		assertEquals("12,11,2,1", col(m, "ID"));
		m.sortByNumber("ID");
		assertEquals("1,2,11,12", col(m, "ID"));
		assertEquals(10, cluster.queryCluster2("G1", "select id from emp").rowCount());
		assertEquals("3", cluster.queryStrategy("G1", "select count(*) from emp where id>10", a -> -1).value());
		assertFalse(cluster.existGroup("G9"));
		// a member that cannot be had: the link of the member before it goes back once only
		OrclSpin.OrclStats stat = OracleLink.MANAGER.findProvider("server").fetchCounter();
		// Each failing G2 call must add exactly one release, and no link may stay borrowed
		// afterwards.
		long released = stat.release.get();
		assertThrows(RuntimeException.class, () -> cluster.queryCluster("G2", q));
		assertThrows(RuntimeException.class, () -> cluster.queryCluster("G2", new SQLAction(q)));
		assertEquals(released + 2, stat.release.get());
		assertEquals(0, stat.active.get());
	}

	@Test
	void eachResultBreaksAndSkips() {
		QueryResult[] r = new QueryResult[1];
		// db2 holds ids 11 and 12 only.
		on("db2", c -> r[0] = c.query("select id from emp order by id"));
		List<String> seen = new ArrayList<>();
		// The callback for 11 throws, yet the walk goes on to 12 and eachResult returns 2.
		assertEquals(2, OracleProxy.eachResult(new ResultTodo() {
			public void eachResult(QueryResult cursor, AtomicBoolean toBreak) {
				seen.add(cursor.current("ID"));
				if (seen.size() == 1) throw new IllegalStateException("skipped");
				toBreak.set(false);
			}
		}, r[0]));
		assertEquals("[11, 12]", seen.toString());
		// moveHead rewinds the cursor that eachResult consumed, so existResult can see a row
		// again.
		r[0].moveHead();
		assertTrue(OracleProxy.existResult(new ResultTodo() {
			public void eachResult(QueryResult cursor, AtomicBoolean toBreak) { toBreak.set(false); }
		}, r[0]));
	}

	@Test
	void encodedPasswordConnectsAndWrongOneFailsInTime() {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		try {
			// DBSecure.main reads the user and password from stdin and prints to stdout. Both
			// streams are restored in the finally block so later output still reaches the console.
			System.setIn(new ByteArrayInputStream("scott\ntiger\n".getBytes()));
			System.setOut(new PrintStream(text));
			DBSecure.main(new String[0]);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		// the test linked-conf.xml holds ":" + this hex for provider "secure"
		assertTrue(text.toString().contains("->(DES2)  16c20a57a12bef269ef3"), text.toString());
		on("secure", c -> assertEquals(7, c.query("select count(*) from emp").intValue()));
		// With a wrong password, requestConnect(500) must return null and doOracle must return
		// false without running its work, both well within the time limit rather than hanging.
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
			assertNull(OracleLink.MANAGER.findProvider("badpw").requestConnect(500));
			assertFalse(OracleProxy.doOracle(c -> fail("no link"), 500, "badpw"));
		});
	}

	@Test
	void initialLinksAreCountedOnlyWhenMade() throws Exception {
		// after the first link each new one fails (its INIT makes a table that is there) until the table goes
		OraProvider once = new OraProvider(JXMLDat.parse("<oracle id='once' min='2' max='2' idle='300'><uname>scott</uname>"
				+ "<passwd>tiger</passwd><oraurl>h2:mem:once;MODE=Oracle;DB_CLOSE_DELAY=-1;INIT=CREATE TABLE T1(X INT)</oraurl></oracle>"))
				.readyService();
		while (once.fetchCounter().create.get() < 1) Thread.sleep(100);
		// The pause gives the second initial link time to be tried and to fail. linkCount stays 1
		// because only links that were made are counted.
		Thread.sleep(1500);
		assertEquals(1, ((AtomicInteger) CallUtil.getField(once, "linkCount")).get());
		// This connection has no INIT, so it can drop T1, and the next link's CREATE TABLE then
		// succeeds.
		try (Connection h2 = DriverManager.getConnection("jdbc:h2:mem:once;MODE=Oracle", "scott", "tiger")) {
			h2.createStatement().execute("drop table T1");
		}
		once.requestConnect(5000).release();
		assertEquals(2, ((AtomicInteger) CallUtil.getField(once, "linkCount")).get());
	}

	@Test
	void poolKeepsMaxAndEvictsIdleDownToMin() throws Exception {
		// By the assertions below, the pool serves at most three links and evicts idle ones down
		// to one.
		OraProvider pool = OracleLink.MANAGER.findProvider("pool");
		OrclSpin.OrclStats stat = pool.fetchCounter();
		// The first link is made here. Four threads then each ask with a 300 ms wait, and one gets
		// null.
		on("pool", c -> {});
		List<OraConnect> held = new ArrayList<>();
		List<Thread> threads = new ArrayList<>();
		for (int i = 0; i < 4; i++) threads.add(new Thread(() -> {
			OraConnect c = pool.requestConnect(300);
			synchronized (held) { held.add(c); }
		}));
		for (Thread t : threads) t.start();
		for (Thread t : threads) t.join();
		assertEquals(1, held.stream().filter(c -> c == null).count());
		assertEquals(3, stat.create.get());
		for (OraConnect c : held) if (c != null) c.release();
		long until = System.currentTimeMillis() + 25000;
		while (stat.destroy.get() < 2 && System.currentTimeMillis() < until) Thread.sleep(200);
		// The extra pause would reveal a third eviction past the minimum.
		Thread.sleep(300);
		assertEquals(2, stat.destroy.get());
		on("pool", c -> assertEquals("1", c.query("select count(*) from dual").value()));
		// The query reuses the remaining link, so the create count stays 3.
		assertEquals(3, stat.create.get());
	}
}
