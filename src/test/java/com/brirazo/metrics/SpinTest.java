/*
 * Checks the metrics counters: Oracle pool stats reach the JSON that JMonite prints after
 * "spins=", and an RPC CallStats turns its four counters and sample ring into a 20-long stat
 * array.
 */
package com.brirazo.metrics;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brirazo.orcl123.OracleLink;
import com.brirazo.toolkits.special.JMonite;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class SpinTest {

	@Test
	void snapshotShowsPoolAndCallCounters() {
		OrclSpin.OrclStats stats = OracleLink.MANAGER.getSpiner().getInfo("pool1");
		stats.query.incrementAndGet();
		// Raising active to 2 and lowering it by 1 leaves active at 1 and keeps maxActive at its
		// peak of 2.
		stats.updateActive(2);
		stats.updateActive(-1);
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			// Standard output is swapped only around doReport, and restored in finally.
			JMonite.MONITE.doReport();
		} finally {
			System.setOut(out);
		}
		String text = buf.toString();
		assertTrue(text.contains("JVM快照["), text);
		// The JSON starts right after "spins=", which is 6 characters, and runs to the end of that
		// line.
		JSONObject spins = JSON.parseObject(text.substring(text.indexOf("spins=") + 6).lines().findFirst().get());
		JSONObject pool = spins.getJSONObject("oracle").getJSONObject("pool1");
		assertEquals(1, pool.getIntValue("query"));
		assertEquals(1, pool.getIntValue("active"));
		assertEquals(2, pool.getIntValue("maxActive"));
		assertEquals(0, spins.getJSONObject("rpc").getJSONArray("stats").size());
	}

	@Test
	void callStatsOverTheRing() {
		XRPCSpin.CallStats call = new XRPCSpin.CallStats();
		// A new CallStats gives 20 zeros.
		assertArrayEquals(new long[20], call.getStat());
		call.getReq().addAndGet(3);
		call.getRes().addAndGet(3);
		call.getSucc().addAndGet(2);
		call.getFail().incrementAndGet();
		// the ring keeps the newest 600 samples: 1..100 are gone
		for (long v = 1; v <= 700; v++) call.getRing().update(v);
		long[] stat = call.getStat();
		// The first four values are req, res, succ and fail. 101 and 700 match the smallest and
		// largest kept samples, 400 is the truncated middle of 101 to 700, and this triple appears
		// twice.
		assertArrayEquals(new long[] { 3, 3, 2, 1, 400, 101, 700, 400, 101, 700 }, java.util.Arrays.copyOf(stat, 10));
		// The last ten values stay zero after these updates.
		assertArrayEquals(new long[10], java.util.Arrays.copyOfRange(stat, 10, 20));
	}
}
