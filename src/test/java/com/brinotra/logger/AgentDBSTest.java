/*
 * Uses AgentDBS as a record store keyed by queue name. offer adds records, drain moves up to a
 * limit of them into a caller's list, commit(true) deletes what was drained, and commit(false)
 * leaves those records to be drained again. The static block sets magent.dbs.path to a new temp
 * directory before any test reaches AgentDBS.
 */
package com.brinotra.logger;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class AgentDBSTest {
	static {
		try {
			System.setProperty("magent.dbs.path", Files.createTempDirectory("agentdbs").toString());
		} catch (Exception e) {
			// A checked exception cannot leave a static initialiser, so it is rethrown unchecked
			// and the class fails to initialise.
			throw new IllegalStateException(e);
		}
	}

	@Test
	void drainCommitAndRedelivery() {
		AgentDBS.initAll();
		// The second call checks that calling initAll again does no harm.
		AgentDBS.initAll();
		AgentDBS store = AgentDBS.Event;
		// out starts with "stale", so the assertion below shows that drain empties the list before
		// filling it.
		List<String> out = new ArrayList<>(Arrays.asList("stale"));
		store.offer("c_queue", "r1", "r2", "r3");
		store.offer("other", "o1");
		// drain returns how many records it added: the limit of 2 leaves r3 behind, and records
		// offered to "other" are not mixed in.
		assertEquals(2, store.drain("c_queue", 2, out));
		assertEquals(Arrays.asList("r1", "r2"), out);
		// not committed: the next drain gives the same records again
		store.commit(false);
		assertEquals(2, store.drain("c_queue", 2, out));
		assertEquals(Arrays.asList("r1", "r2"), out);
		store.commit(true);
		assertEquals(1, store.drain("c_queue", 5, out));
		assertEquals(Arrays.asList("r3"), out);
		assertEquals(1, store.drain("other", 5, out));
		store.commit(true);
		// hasData turns false only after both queues have been drained and committed.
		assertFalse(store.hasData());
		assertEquals(0, store.drain("c_queue", 5, out));
		assertTrue(out.isEmpty());
	}

	@Test
	void eachRowGoesToOneDrainerAtATime() throws Exception {
		AgentDBS store = AgentDBS.Error;
		List<String> mine = new ArrayList<>(), theirs = new ArrayList<>();
		store.offer("c_queue", "a", "b", "c");
		assertEquals(2, store.drain("c_queue", 2, mine));
		// The other thread gets only c, because a and b are still held by this thread's drain.
		Thread other = new Thread(() -> store.drain("c_queue", 5, theirs));
		other.start();
		other.join();
		assertEquals(Arrays.asList("c"), theirs);
		// commit deletes this drainer's rows only; the ended drainer's row goes back to the store
		store.commit(true);
		assertEquals(1, store.drain("c_queue", 5, mine));
		assertEquals(Arrays.asList("c"), mine);
		store.commit(true);
		assertFalse(store.hasData());
	}
}
