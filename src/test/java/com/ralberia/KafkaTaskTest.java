/*
 * Drives a KafkaTask by hand against a local broker: ServerLogit records, and ThreadRept alarms
 * queued by the test, go through the AgentDBS Flume store into topics routed by system properties,
 * and TopicRead reads them back from the start. A batch must stay in the store until a send
 * succeeds and then reach the topic once. Each kind goes to its own topic, an unset route drops
 * that kind, and an expired alarm is dropped.
 */
package com.ralberia;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;
import com.brirazo.clstype.jsonops.JSONDo;
import com.brinotra.logger.AgentDBS;
import com.brinotra.logger.ServerLogit;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/* Drives a KafkaTask by hand (no boot, so no second routine) against the broker of scripts/kafka-start.sh */
class KafkaTaskTest {
	/**
	 * A per-run prefix gives fresh topics, so reading from the start sees only this run's records.
	 */
	static final String RUN = "k" + System.currentTimeMillis();

	@BeforeAll
	static void setUp() throws Exception {
		System.setProperty("magent.open", "true");
		// All agent settings, with a temporary store directory, must be set before the first task
		// is opened.
		System.setProperty("magent.dbs.path", Files.createTempDirectory("agentdbs").toAbsolutePath().toString());
		for (String kind : new String[] { "error", "throw", "alarm" })
			System.setProperty("magent.kafka.route." + kind, RUN + "." + kind);
	}

	static KafkaTask openTask() throws Exception {
		System.setProperty("magent.kafka.bklist", TopicRead.BROKER);
		KafkaTask task = new KafkaTask();
		// beforeAction opens the task, and the test then calls loopAction itself with increasing
		// loop numbers.
		task.beforeAction(null);
		return task;
	}

	@Test
	void batchIsCommittedOnlyOnAckAndSentOnceLater() throws Exception {
		KafkaTask task = openTask();
		for (int i = 0; i < 3; i++) {
			int n = i;
			ServerLogit.flume(json -> json.put("n", n));
		}
		System.setProperty("magent.kafka.route.flume", "bad topic"); // the broker refuses the name
		task.loopAction(null, 0); // stored records move to the Flume store
		task.loopAction(null, 1); // send fails: nothing committed
		task.loopAction(null, 2);
		// After two failed sends the records are still in the store.
		assertTrue(AgentDBS.Flume.hasData());
		System.setProperty("magent.kafka.route.flume", RUN + ".flume");
		task.loopAction(null, 3);
		assertFalse(AgentDBS.Flume.hasData());
		// Exactly three lines: TopicRead polls one second longer, so a second send of the batch
		// would show here.
		assertEquals(List.of("{\"n\":0}", "{\"n\":1}", "{\"n\":2}"), TopicRead.lines(RUN + ".flume", 3, 10000L));
	}

	@Test
	void errorThrowAndAlarmGoEachToItsTopic() throws Exception {
		KafkaTask task = openTask();
		System.clearProperty("magent.kafka.route.flume"); // an unset route drops the kind
		ServerLogit.flume(json -> json.put("dropped", true));
		ServerLogit.error("plain error");
		ServerLogit.error("thrown:", new IllegalStateException("boom"));
		JSONDo alarm = new JSONDo(), stale = new JSONDo();
		alarm.setValue("type", "live");
		alarm.setValue("valid", System.currentTimeMillis() + 60000L);
		stale.setValue("type", "stale");
		// The stale alarm's valid time has passed, so only the live one may reach the topic.
		stale.setValue("valid", System.currentTimeMillis() - 1L);
		ThreadRept.Queue.add(stale);
		ThreadRept.Queue.add(alarm);
		task.loopAction(null, 0);
		task.loopAction(null, 1);
		assertFalse(AgentDBS.Flume.hasData());

		List<String> errors = TopicRead.lines(RUN + ".error", 1, 10000L);
		// Each kind reaches its own topic once, and the dropped flume record appears in none.
		assertEquals(1, errors.size());
		assertEquals("plain error", JSON.parseObject(errors.get(0)).getString("text"));
		List<String> throwsl = TopicRead.lines(RUN + ".throw", 1, 10000L);
		assertEquals(1, throwsl.size());
		assertEquals(IllegalStateException.class.getName(), JSON.parseObject(throwsl.get(0)).getString("type"));
		assertTrue(throwsl.get(0).contains("boom"));
		List<String> alarms = TopicRead.lines(RUN + ".alarm", 1, 10000L);
		assertEquals(1, alarms.size());
		assertEquals("live", JSON.parseObject(alarms.get(0)).getString("type"));
	}
}
