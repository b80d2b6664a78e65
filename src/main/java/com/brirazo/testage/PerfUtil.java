/*
 * Load-test helpers: runPerform splits a fixed number of runs of one task among worker threads
 * through a shared countdown, waits for them, then logs failures, elapsed time and runs per
 * second; exitAfter ends the process after a delay.
 */
package com.brirazo.testage;

import com.brirazo.ShareLogit;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

public class PerfUtil {
	// runs body `times` times in all, shared by `threads` threads, then prints the throughput
	public static void runPerform(Runnable body, long times, int threads) {
		AtomicLong left = new AtomicLong(times);
		AtomicLong fail = new AtomicLong();
		Thread[] group = new Thread[Math.max(1, threads)];
		long from = System.nanoTime();
		for (int i = 0; i < group.length; i++) {
			group[i] = new Thread(() -> {
				// getAndDecrement hands out each value from times down to 1 exactly once, so there
				// are exactly times runs in all however many threads compete; times of 0 or less
				// gives none.
				while (left.getAndDecrement() > 0) {
					try {
						body.run();
					} catch (RuntimeException | Error e) {
						// A throwing run counts as a failure and the thread moves on to the next
						// run.
						fail.incrementAndGet();
					}
				}
			}, "perf-" + i);
			group[i].start();
		}
		for (Thread t : group) {
			try {
				t.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				// An interrupted caller stops waiting and reports at once, while some workers may
				// still be running.
				break;
			}
		}
		// Clamped to 1 ns so the division cannot be by zero; 1000 runs in 5e8 ns give 1000*1e9/5e8
		// = 2000.0 tps, failed runs included.
		long nanos = Math.max(1L, System.nanoTime() - from);
		double tps = times * 1e9 / nanos;
		ShareLogit.print("[Perf] times=" + times + ",threads=" + group.length + ",fail=" + fail.get()
				+ ",cost=" + nanos / 1000000L + "ms,tps=" + String.format("%.1f", tps));
	}
	// exits the JVM after ms, on a daemon timer
	public static void exitAfter(int ms) {
		// The timer thread is a daemon, so it does not by itself keep the JVM alive until the
		// delay ends.
		new Timer("exit-after", true).schedule(new TimerTask() {
			@Override public void run() {
				System.exit(0);
			}
		}, ms);
	}
}
