/*
 * Publishes RPC call statistics for JMX: makeData copies the "stats" node of the RPC center's JSON
 * report into the output. CallStats bundles request, response, success and failure counters with a
 * RingData of 600 slots, and getStat flattens them into one array.
 */
package com.brirazo.metrics;

import com.alibaba.fastjson.JSON;
import com.brinotra.service.rpcjson.hosted.kernal.RPCCenter;
import com.brirazo.clstype.JSONDat;
import com.brirazo.clstype.RingData;
import com.brirazo.manage.metrics.DataSpin;

import java.util.concurrent.atomic.AtomicLong;

import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(objectName = "cls.huacai.ifrmwks:name=XRPCSpin")
public class XRPCSpin implements DataSpin {
	//////////////////////////////////////////////
	public static class CallStats {
		private RingData	ring;
		private AtomicLong 	req = new AtomicLong();
		private AtomicLong 	res = new AtomicLong();
		private AtomicLong	fail =  new AtomicLong();
		private AtomicLong 	succ = new AtomicLong();

		public CallStats() {
			ring = new RingData(300+300);
		}

		public RingData getRing() { return ring;}
		public AtomicLong getReq() { return req;}
		public AtomicLong getRes() { return res;}
		public AtomicLong getFail() {return fail;}
		public AtomicLong getSucc() {return succ;}
		/**
		 * Slots 0-3 hold req, res, succ and fail. Slots 4-6 hold the ring's average, minimum and
		 * maximum for window argument 300 000, and slots 7-9 hold the same for 600 000. The
		 * remaining slots stay 0.
		 */
		public long[] getStat() {
			long[] data = new long[20];
			data[0] = req.get();
			data[1] = res.get();
			data[2] = succ.get();
			data[3] = fail.get();
			long F1 = 300 * 1000l;
			long F2 = 600*1000l;
			data[4] = ring.avgLong(F1);
			data[5] = ring.minumLong(F1);
			data[6] = ring.maxumLong(F1);
			data[7] = ring.avgLong(F2);
			data[8] = ring.minumLong(F2);
			data[9] = ring.maxumLong(F2);
			return data;
		}
	}
	//////////////////////////////////////////////
	@Override
	public void makeData(JSONDat data) {
		// 方法级调用统计, as the RPC report (?config) gives them
		data.setValue("stats", JSON.parseObject(RPCCenter.CENTER.getReport()).get("stats"));
	}
}
