/*
 * Keeps the latest capacity samples in parallel arrays and overwrites the oldest once full.
 * Because update and scan are synchronized, next, count and the arrays stay consistent.
 */
package com.brirazo.clstype;

/* Ring of timestamped samples; aggregates cover samples newer than now-window */
public class RingData {
	private final long[] times;
	private final long[] values;
	private int next = 0;
	private int count = 0;
	public RingData(int capacity) {
		times = new long[capacity];
		values = new long[capacity];
	}
	public synchronized void update(long value) {
		times[next] = System.currentTimeMillis();
		values[next] = value;
		next = (next + 1) % times.length;
		if (count < times.length) count++;
	}
	//{数量,合计,最小,最大}
	private synchronized long[] scan(long windowMs) {
		long from = System.currentTimeMillis() - windowMs;
		long[] r = {0, 0, Long.MAX_VALUE, Long.MIN_VALUE};
		for (int i = 0; i < count; i++) {
			// Slots 0..count-1 are all filled, so scanning by index instead of by age is enough,
			// since order does not change the sums.
			if (times[i] < from) continue;
			r[0]++;
			r[1] += values[i];
			r[2] = Math.min(r[2], values[i]);
			r[3] = Math.max(r[3], values[i]);
		}
		return r;
	}
	public long avgLong(long windowMs) {
		long[] r = scan(windowMs);
		// An empty window reports 0 instead of dividing by zero, and the average truncates, so
		// values 3 and 4 give 3.
		return r[0] == 0 ? 0 : r[1] / r[0];
	}
	public long minumLong(long windowMs) {
		long[] r = scan(windowMs);
		return r[0] == 0 ? 0 : r[2];
	}
	public long maxumLong(long windowMs) {
		long[] r = scan(windowMs);
		return r[0] == 0 ? 0 : r[3];
	}
}
