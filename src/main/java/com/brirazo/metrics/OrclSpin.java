/*
 * Keeps per-pool statistics for Oracle connection pools and exposes them as a JMX managed
 * resource. Callers get a pool's OrclStats through getInfo, which creates the entry on first use,
 * and then update its atomic counters. makeData later writes each entry as JSON under its pool id.
 */
package com.brirazo.metrics;

import com.alibaba.fastjson.JSON;
import com.brirazo.clstype.JSONDat;
import com.brirazo.manage.metrics.DataSpin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(objectName = "cls.huacai.ifrmwks:name=OrclSpin")
public class OrclSpin implements DataSpin {
	//////////////////////////////////////////////
	public static class OrclStats {
		//连接配置参数
		public String  name;
		public long keepIdle = 0l;
		public long maxActive = 0l;
		public long minConfig = 0l;
		public long maxConfig = 0l;
		//请求统计
		public AtomicLong query = new AtomicLong();
		public AtomicLong spcall = new AtomicLong();
		//连接池状态
		public AtomicLong active = new AtomicLong();
		public AtomicLong create = new AtomicLong();
		public AtomicLong destroy = new AtomicLong();
		public AtomicLong success = new AtomicLong();
		public AtomicLong failure = new AtomicLong();
		public AtomicLong waited = new AtomicLong();
		public AtomicLong request = new AtomicLong();
		public AtomicLong release = new AtomicLong();
		/**
		 * Adds delta to the live count and lifts maxActive when the new count exceeds it, so
		 * maxActive keeps the peak. For example, with active 4 and maxActive 4, delta +1 gives 5
		 * and 5, while delta -1 leaves maxActive at 4.
		 */
		public void updateActive(int delta) {
			if (active.addAndGet(delta) > maxActive)
				maxActive = active.get();
		}
	}
	//////////////////////////////////////////////
	private Map<String,OrclStats> orcls = new ConcurrentHashMap<String, OrclStats>();
	@Override
	public void makeData(JSONDat data) {
		// 每个连接池一个节点: its settings and counters
		for (String orclid : orcls.keySet()) data.setValue(orclid, JSON.toJSON(orcls.get(orclid)));
	}
	//////////////////////////////////////////////
	public OrclStats getInfo(String orclid) {
		// The containsKey check avoids building an OrclStats on later calls. putIfAbsent keeps the
		// first instance when two threads arrive together, so both callers get the same object.
		if(!orcls.containsKey(orclid)) orcls.putIfAbsent(orclid, new OrclStats());
		return orcls.get(orclid);
	}
	//////////////////////////////////////////////
}
//////////////////////////////////////////////////
