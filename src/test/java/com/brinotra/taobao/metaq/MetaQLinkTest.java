/*
 * Checks MetaQLink against a live broker: boot settings, sends, push delivery with tag filters and
 * retries, pulls, and sending a message back. One push consumer, started once in boot, records
 * every delivery by key in pushed and the latest stat in stats, and the tests poll these maps
 * through waitFor. Its handler fails the first delivery of the retry and throw keys and always
 * fails skip, so those messages show different redelivery.
 */
package com.brinotra.taobao.metaq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.rocketmq.client.ClientConfig;
import com.alibaba.rocketmq.client.impl.MQClientManager;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.ralberia.Bootstrap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs against the name server and broker of scripts/mq-start.sh (127.0.0.1:18576, topic FrmwkTest),
 * named by the link-metaq3 section of the test linked-conf.xml. Keys and groups carry a run id, so
 * messages left by earlier runs are told apart.
 */
class MetaQLinkTest
{
	static final String TOPIC = "FrmwkTest";
	static final String RUN = "r" + Long.toString(System.currentTimeMillis(), 36);
	/**
	 * Every delivery of a key is kept in order, so a second entry means the message came back.
	 */
	static final Map<String, List<MessageExt>> pushed = new ConcurrentHashMap<>();
	static final Map<String, QTopicStat> stats = new ConcurrentHashMap<>();
	
	static {
		// Set in the static block so that they are in place before Bootstrap prepares the links.
		System.setProperty("feature.metaq3", "true");
		System.setProperty("rocketmq.client.log.loadconfig", "false");
	}
	
	/** A message with a payload field: QMessage.toBytes() turns the whole object into the body */
	public static class Order extends QMessage
	{
		/**
		 * Public so that the whole-object body carries it, as the round-trip test reads back.
		 */
		public String item;
	}
	
	@BeforeAll
	static void boot()
	{
		Bootstrap.THEONE.prepare();
		QCSMPush push = MetaQLink.MANAGER.getMsgPusher("push" + RUN);
		// With a batch of 1, msgs.get(0) is the only message the handler sees.
		push.setBatch(1);
		// Only TagA and TagB are subscribed, so TagC sends must never reach pushed.
		assertTrue(push.listen(TOPIC, "TagA || TagB"));
		push.startListen((stat, msgs) -> {
			MessageExt m = msgs.get(0);
			String key = m.getKeys();
			pushed.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(m);
			stats.put(key, stat);
			// Only the first delivery fails, since the redelivery has reconsume times 1 and falls
			// through to success. Clearing skipError makes this false return count as a failure to
			// retry.
			if (m.getReconsumeTimes() == 0 && key.equals(RUN + "-retry")) {
				stat.skipError = false;
				return false;
			}
			if (m.getReconsumeTimes() == 0 && key.equals(RUN + "-throw"))
				throw new IllegalStateException("handler failed");
			// skip returns false with skipError left as it is, and the tests expect it to be
			// delivered only once.
			return !key.equals(RUN + "-skip");
		});
	}
	
	static QMessage msg(String key, String tags)
	{
		QMessage m = new QMessage();
		m.setTopic(TOPIC);
		m.setTags(tags);
		// The run prefix on the key keeps these messages apart from those of earlier runs.
		m.setKeys(RUN + "-" + key);
		return m;
	}
	
	static void waitFor(BooleanSupplier done)
	{
		// Polls every 100 ms for up to 20 s. An interrupt stops the wait early, and the final
		// assert still decides the result.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			try { Thread.sleep(100); } catch (InterruptedException e) { break; }
		}
		assertTrue(done.getAsBoolean());
	}
	
	static int delivered(String key)
	{
		List<MessageExt> got = pushed.get(RUN + "-" + key);
		return got == null ? 0 : got.size();
	}
	
	/** Pulls until the key shows up; earlier runs may have left messages before it */
	static List<QMessage> pullUntil(QCSMPull pull, String topic, String match, String key)
	{
		List<QMessage> all = new ArrayList<>();
		waitFor(() -> {
			List<QMessage> got = new ArrayList<>();
			// Results add up across rounds because each pull may return older messages before the
			// wanted key.
			pull.pullMessage(100, topic, match, got);
			all.addAll(got);
			return all.stream().anyMatch(q -> key.equals(q.getKeys()));
		});
		return all;
	}
	
	@Test
	void bootSetsNameServerFromLinkedConf()
	{
		assertEquals("127.0.0.1:18576", System.getProperty("rocketmq.namesrv.addr"));
	}
	
	@Test
	void sendMessagePublishesWithSuiteGroup()
	{
		SendResult sent = MetaQLink.MANAGER.sendMessage(msg("send", "TagC"));
		// Sending with no group named still must be acknowledged, and it lands on the suite topic.
		assertTrue(QProducer.isSendOK(sent));
		assertEquals(TOPIC, sent.getMessageQueue().getTopic());
	}
	
	@Test
	void failedSendReturnsNull()
	{
		QMessage m = msg("lost", "TagA");
		m.setTopic("FrmwkNoSuchTopic");
		SendResult sent = MetaQLink.MANAGER.sendMessage(m);
		// A send to a missing topic yields null instead of throwing, and isSendOK must accept
		// null.
		assertNull(sent);
		assertFalse(QProducer.isSendOK(sent));
	}
	
	@Test
	void producerIsKeptOnlyOnceStarted() throws Exception
	{
		// a send while another thread's start of the group's new producer is held up (on the shared
		// client instance) waits for that start
		ClientConfig same = new ClientConfig();
		same.changeInstanceNameToPID();
		Thread first = new Thread(() -> MetaQLink.MANAGER.getProducer("race" + RUN));
		FutureTask<SendResult> second = new FutureTask<>(() -> MetaQLink.MANAGER.sendMessage("race" + RUN, msg("race", "TagC")));
		Thread sender = new Thread(second);
		// Holding the shared client instance's monitor blocks the first thread inside the producer
		// start. The spin loops run under the lock, so both threads are parked before it is
		// released. isDone ends the second loop if the send never blocks.
		synchronized (MQClientManager.getInstance().getAndCreateMQClientInstance(same)) {
			first.start();
			while (first.getState() != Thread.State.BLOCKED) Thread.onSpinWait();
			sender.start();
			while (!second.isDone() && sender.getState() != Thread.State.BLOCKED) Thread.onSpinWait();
		}
		assertTrue(QProducer.isSendOK(second.get()));
		// a start that fails (the group held by another producer) is tried again by the next call
		DefaultMQProducer other = new DefaultMQProducer("held" + RUN);
		// Another producer started under the same group makes the first send's start fail, and
		// returns null.
		other.start();
		assertNull(MetaQLink.MANAGER.sendMessage("held" + RUN, msg("held", "TagC")));
		other.shutdown();
		assertTrue(QProducer.isSendOK(MetaQLink.MANAGER.sendMessage("held" + RUN, msg("held", "TagC"))));
	}
	
	@Test
	void pushDeliversOnlyMatchingTags()
	{
		MetaQLink.MANAGER.sendMessage(msg("tagC", "TagC"));
		MetaQLink.MANAGER.sendMessage(msg("tagA", "TagA"));
		MetaQLink.MANAGER.sendMessage(msg("tagB", "TagB"));
		waitFor(() -> delivered("tagA") == 1 && delivered("tagB") == 1);
		// The extra second gives a wrongly delivered TagC message time to arrive before it is
		// counted.
		try { Thread.sleep(1000); } catch (InterruptedException e) { }
		assertEquals(0, delivered("tagC"));
	}
	
	@Test
	void roundTripThroughQMessageWithStats()
	{
		Order o = new Order();
		o.setTopic(TOPIC);
		o.setTags("TagA");
		o.setKeys(RUN + "-trip");
		o.setFlag(3);
		// The property carries non-ASCII text so that the user property and the GBK body encoding
		// both get checked.
		o.setProp("shop", "北京");
		o.item = "茶叶 x2";
		assertTrue(QProducer.isSendOK(MetaQLink.MANAGER.sendMessage("prod" + RUN, o)));
		waitFor(() -> delivered("trip") == 1);
		MessageExt m = pushed.get(RUN + "-trip").get(0);
		// The body is the JSON of the whole Order, decoded with QMessage.GBK_CODEC, so the keys
		// field shows up in it as well as item.
		JSONObject body = JSON.parseObject(new String(m.getBody(), QMessage.GBK_CODEC));
		assertEquals("茶叶 x2", body.getString("item"));
		assertEquals(RUN + "-trip", body.getString("keys"));
		assertEquals("北京", m.getUserProperty("shop"));
		assertEquals(3, m.getFlag());
		
		QTopicStat stat = stats.get(RUN + "-trip");
		assertEquals(m.getQueueOffset(), stat.offset);
		assertTrue(stat.maxOffset > stat.offset);
		// For example, minOffset 10, offset 15 and maxOffset 20 give leftTodo 5 and beenDone 5.
		assertEquals(stat.maxOffset - stat.offset, stat.leftTodo);
		assertEquals(stat.offset - stat.minOffset, stat.beenDone);
	}
	
	@Test
	void failedBatchIsRetriedUnlessSkipped()
	{
		MetaQLink.MANAGER.sendMessage(msg("skip", "TagA"));
		MetaQLink.MANAGER.sendMessage(msg("retry", "TagB"));
		MetaQLink.MANAGER.sendMessage(msg("throw", "TagA"));
		// nextDelay 100 ms and a thrown exception both ask for delay level 1 (1 s)
		waitFor(() -> delivered("retry") == 2 && delivered("throw") == 2);
		// The second delivery reports reconsume times 1 and still the original topic.
		assertEquals(1, pushed.get(RUN + "-retry").get(1).getReconsumeTimes());
		assertEquals(TOPIC, pushed.get(RUN + "-retry").get(1).getTopic());
		// By now retry and throw have been redelivered, and skip has still arrived only once.
		assertEquals(1, delivered("skip"));
	}
	
	@Test
	void pullReturnsEachMessageOnce()
	{
		// The pull consumer gets its own group with the run id, so it starts with no consumed
		// offsets of its own.
		QCSMPull pull = MetaQLink.MANAGER.getMsgPuller("pull" + RUN);
		MetaQLink.MANAGER.sendMessage(msg("pull", "TagB"));
		List<QMessage> got = pullUntil(pull, TOPIC, "*", RUN + "-pull");
		QMessage q = got.stream().filter(m -> (RUN + "-pull").equals(m.getKeys())).findFirst().get();
		assertEquals("TagB", q.getTags());
		assertEquals(TOPIC, q.getTopic());
		assertEquals(q.getKeys(), q.getExtend().getKeys());
		List<QMessage> again = new ArrayList<>();
		pull.pullMessage(100, TOPIC, "*", again);
		// A second pull must not return the key again, which shows the first pull moved the
		// consumed position past it.
		assertTrue(again.stream().noneMatch(m -> (RUN + "-pull").equals(m.getKeys())));
	}
	
	@Test
	void backMessageRedeliversToRetryTopic()
	{
		String group = "back" + RUN;
		QCSMPull pull = MetaQLink.MANAGER.getMsgPuller(group);
		MetaQLink.MANAGER.sendMessage(msg("back", "TagC"));
		List<QMessage> got = pullUntil(pull, TOPIC, "TagC", RUN + "-back");
		MessageExt ext = got.stream().filter(m -> (RUN + "-back").equals(m.getKeys())).findFirst().get().getExtend();
		// backMessage with a message and with null both report true.
		assertTrue(pull.backMessage(1, ext));
		assertTrue(pull.backMessage(1, null));
		// The returned message is then pulled from the group's %RETRY% topic.
		pullUntil(pull, "%RETRY%" + group, "*", RUN + "-back");
	}
}
