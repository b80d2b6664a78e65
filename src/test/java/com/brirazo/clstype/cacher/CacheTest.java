/*
 * Tests the ehcache and jodd cache wrappers: the demo's printed output, expiry per eviction kind,
 * and the CacheOps operations on a jodd cache. The tests that expire entries depend on real sleeps
 * longer than the ttl.
 */
package com.brirazo.clstype.cacher;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.junit.jupiter.api.Test;

class CacheTest {

	@Test
	void demoPrintsBothCachesExpiry() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Standard output is captured for the demo, and restored in finally even if main throws.
		System.setOut(new PrintStream(buf, true));
		try {
			CacheRun.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// Lines containing " PRINT " are dropped, so the four checked lines are only the demo's
		// own.
		String[] lines = buf.toString().lines().filter(l -> !l.contains(" PRINT ")).toArray(String[]::new);
		// ehcache made with ttl 0 keeps the element; the jodd one (600 ms) loses it
		assertTrue(lines[0].contains("value=welcome") && lines[1].contains("value=welcome"), buf.toString());
		assertArrayEquals(new String[] { "welcome", "null" }, new String[] { lines[2], lines[3] });
	}

	@Test
	void ehcacheKindsLiveForTheirTtl() {
		CacheEH.newLRU("eh-lru", 1);
		CacheEH.newLFU("eh-lfu", 1);
		CacheEH.newFIFO("eh-fifo", 1);
		// Creating eh-lru a second time with ttl 50 keeps the first cache, so its ttl stays 1 s.
		CacheEH.newLRU("eh-lru", 50);
		assertEquals(1, CacheEH.getCache("eh-lru").getCacheConfiguration().getTimeToLiveSeconds());
		for (String id : new String[] { "eh-lru", "eh-lfu", "eh-fifo" }) {
			Cache cache = CacheEH.getCache(id);
			// The expected policy name is the id's suffix in upper case, for example "lru" becomes
			// "LRU".
			assertEquals(id.substring(3).toUpperCase(), cache.getMemoryStoreEvictionPolicy().getName());
			cache.put(new Element("k", "v"));
			assertEquals("v", cache.get("k").getObjectValue());
		}
		// 1100 ms is past the 1 s ttl of all three caches.
		sleep(1100);
		for (String id : new String[] { "eh-lru", "eh-lfu", "eh-fifo" })
			assertNull(CacheEH.getCache(id).get("k"), id);
	}

	@Test
	void joddTtlAppliesToEveryKind() {
		// These three caches get a 100 ms ttl, and the 200 ms sleep below lets it pass for each
		// kind.
		CacheJDS.newLRU("jds-ttl-lru", 100, String.class);
		CacheJDS.newLFU("jds-ttl-lfu", 100, String.class);
		CacheJDS.newFIFO("jds-ttl-fifo", 100, String.class);
		for (String id : new String[] { "jds-ttl-lru", "jds-ttl-lfu", "jds-ttl-fifo" })
			CacheJDS.<String>getCache(id).set("k", "v");
		sleep(200);
		for (String id : new String[] { "jds-ttl-lru", "jds-ttl-lfu", "jds-ttl-fifo" })
			assertNull(CacheJDS.<String>getCache(id).get("k"), id);
	}

	@Test
	void joddOpsLoaderTimeoutListAndClear() {
		CacheJDS.newLRU(Integer.class);
		CacheOps<Integer> ops = CacheJDS.getCache(Integer.class);
		// On a miss the loader stores the key's length, so "abc" gives 3.
		assertEquals(Integer.valueOf(3), ops.get((key, cache) -> cache.set(key, key.length()), "abc"));
		// A loader that stores nothing leaves the get at null.
		assertNull(ops.get((key, cache) -> {}, "none"));
		// set returns the previous value: 3 here, and null for the new key below.
		assertEquals(Integer.valueOf(3), ops.set("abc", 4));
		// "short" gets its own 50 ms timeout, so the 100 ms sleep expires it while "abc" stays.
		assertNull(ops.set("short", 5, 50));
		assertEquals(List.of(4, 5), ops.list().stream().sorted().toList());
		sleep(100);
		assertNull(ops.get("short"));
		// Setting null removes the key and returns the old 4, leaving the cache empty.
		assertEquals(Integer.valueOf(4), ops.set("abc", null));
		assertEquals(0, ops.size());
		ops.set("x", 1);
		ops.clear();
		assertEquals(0, ops.size());
		// Asking for an id that was never created throws.
		assertThrows(RuntimeException.class, () -> CacheJDS.getCache("never-made"));
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// An interrupt surfaces as a RuntimeException so the tests need not declare it.
			throw new RuntimeException(e);
		}
	}
}
