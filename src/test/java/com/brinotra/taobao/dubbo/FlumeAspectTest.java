/*
 * Boots the whole system with the recording aspect switched on, then checks the JSON records that
 * calls leave on broker topics. Each test points the route property at its own topic before
 * calling, and reads back the records by first argument. A record has three parts: a holds func,
 * module, timing and outcome, b holds args and result, and c holds method and class.
 */
package com.brinotra.taobao.dubbo;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.braremex.DemoApi2;
import com.brirazo.toolkits.special.JSpring;
import com.ralberia.Bootstrap;
import com.ralberia.TopicRead;

import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/* Boots with magent.open on: calls are recorded and shipped by the boot's KafkaTask to the broker of scripts/kafka-start.sh */
class FlumeAspectTest {
	/**
	 * The time-based prefix keeps topic names apart between runs, so records left by earlier runs
	 * are not read.
	 */
	static final String RUN = "f" + System.currentTimeMillis();
	static DemoApi2 api;

	@BeforeAll
	static void boot() throws Exception {
		// These properties must be set before bootSystem, which reads them while it boots.
		System.setProperty("magent.open", "true");
		System.setProperty("magent.dbs.path", Files.createTempDirectory("agentdbs").toAbsolutePath().toString());
		System.setProperty("magent.kafka.bklist", TopicRead.BROKER);
		System.setProperty("magent.kafka.route.throw", RUN + ".throw");
		Bootstrap.THEONE.bootSystem(null);
		// The bean comes from the Spring context, so calls go through the aspect rather than
		// straight to the class.
		api = JSpring.sgetBean(DemoApi2.class);
	}

	// records of one topic by their first argument; each test ships to its own topic
	static List<JSONObject> records(String topic, int want) {
		// Waits up to 30000 ms for the wanted number of lines and parses each one as a JSON
		// object.
		return TopicRead.lines(topic, want, 30000L).stream().map(JSON::parseObject).collect(Collectors.toList());
	}

	static JSONObject byArg(List<JSONObject> rcds, String arg) {
		List<JSONObject> hit = rcds.stream().filter(r -> arg.equals(r.getJSONObject("b").getJSONArray("args").getString(0)))
				.collect(Collectors.toList());
		// Exactly one record must carry the argument, which also proves that calls are not
		// recorded twice.
		assertEquals(1, hit.size(), "records for " + arg);
		return hit.get(0);
	}

	@Test
	void annotatedCallReachesTopic() {
		// The route is set before the call so this record goes to a topic that only this test
		// reads.
		System.setProperty("magent.kafka.route.flume", RUN + ".one");
		assertEquals("real {kafka}", api.sayHello("kafka"));
		List<JSONObject> rcds = records(RUN + ".one", 1);
		assertEquals(1, rcds.size());
		JSONObject a = rcds.get(0).getJSONObject("a"), c = rcds.get(0).getJSONObject("c");
		assertEquals("1231", a.getString("func"));
		assertEquals("demo", a.getString("modl"));
		assertNotNull(a.getString("treq"));
		assertTrue(a.getLongValue("nano") > 0 && a.getLongValue("toff") >= 0);
		// A normal return leaves no succ key, while a thrown call carries succ "throw", as the
		// other test checks.
		assertFalse(a.containsKey("succ"));
		assertEquals("real {kafka}", rcds.get(0).getJSONObject("b").getString("rslt"));
		assertEquals("sayHello", c.getString("mthd"));
		assertEquals(DemoApi2.class.getName(), c.getString("class"));
	}

	@Test
	void oneRecordPerCallAndThrowKind() {
		System.setProperty("magent.kafka.route.flume", RUN + ".many");
		assertEquals("real {deep[x]}", api.sayHello2("x"));
		api.sayHello3("y");
		FlumeCollect.Proxy call = FlumeCollect.of("z"); // names this method as the caller
		RuntimeException e = assertThrows(RuntimeException.class, () -> call.action(() -> {
			throw new IllegalStateException("boom");
		}, "9001", "demo"));
		// The RuntimeException from action wraps the handler's exception, so the original message
		// is found on its cause.
		assertEquals("boom", e.getCause().getMessage());

		// Four records are expected: sayHello2, the inner sayHello, sayHello3 and the z action.
		List<JSONObject> rcds = records(RUN + ".many", 4);
		assertEquals(4, rcds.size());
		// sayHello2 calls sayHello through the bean, so the inner call has its own record
		assertEquals("sayHello2", byArg(rcds, "x").getJSONObject("c").getString("mthd"));
		assertEquals("sayHello", byArg(rcds, "deep[x]").getJSONObject("c").getString("mthd"));
		// The y call's record carries no rslt in its b part.
		assertFalse(byArg(rcds, "y").getJSONObject("b").containsKey("rslt"));
		JSONObject thrown = byArg(rcds, "z");
		assertEquals("throw", thrown.getJSONObject("a").getString("succ"));
		assertEquals("oneRecordPerCallAndThrowKind", thrown.getJSONObject("c").getString("mthd"));
		assertEquals(getClass().getName(), thrown.getJSONObject("c").getString("class"));
	}
}
