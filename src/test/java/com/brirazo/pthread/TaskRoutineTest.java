/*
 * Tests TaskRoutine scheduling: a delay before the first loop, an interval between loops, a loop
 * counter that keeps going after an exception, and stopRoutine ending the loops. It also checks
 * that TaskCenter.executeTask keeps run and failure counts per task name.
 */
package com.brirazo.pthread;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TaskRoutineTest {
	@Test
	void delayIntervalLoopCountAndStop() throws Exception {
		List<Long> loops = new CopyOnWriteArrayList<>();
		List<Long> times = new CopyOnWriteArrayList<>();
		CountDownLatch done = new CountDownLatch(1);
		TaskRoutine<String> routine = new TaskRoutine<String>() {
			public String schedGroup() { return null; }
			protected String getContext() { return "ctx"; }
			protected void beforeAction(String ctx) { times.add(System.currentTimeMillis()); }
			protected void loopAction(String ctx, long loop) {
				loops.add(loop);
				times.add(System.currentTimeMillis());
				if (loop == 1)
					throw new IllegalStateException("a failed loop goes on");
				if (loop == 3) {
					stopRoutine();
					done.countDown();
				}
			}
		};
		long start = System.currentTimeMillis();
		// 300 ms before the first loop, then 100 ms between loops.
		routine.setDelay(300).setInterval(100);
		routine.startIsolate("t");
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// The pause would catch a loop 4 run after stopRoutine.
		Thread.sleep(300);
		assertEquals(List.of(0L, 1L, 2L, 3L), loops);
		assertTrue(times.get(0) - start >= 300);
		// times[1] is loop 0 and times[4] is loop 3, so three 100 ms intervals give at least 300.
		assertTrue(times.get(4) - times.get(1) >= 300);
	}

	@Test
	void executeTaskRunsWorkByName() throws Exception {
		CountDownLatch failed = new CountDownLatch(1);
		List<String> stats = new CopyOnWriteArrayList<>();
		TaskCenter.executeTask(info -> { failed.countDown(); throw new IllegalStateException("fails"); }, "t-name");
		assertTrue(failed.await(5, TimeUnit.SECONDS));
		// Gives the failed run time to be counted before the second task reads the stats.
		Thread.sleep(200);
		CountDownLatch ran = new CountDownLatch(1);
		TaskCenter.executeTask(info -> { stats.add(info.toString()); ran.countDown(); }, "t-name");
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		// the failure was counted under the same name
		assertTrue(stats.get(0).contains("runs=1,fails=1"), stats.get(0));
	}
}
