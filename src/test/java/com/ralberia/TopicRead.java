package com.ralberia;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;

/* Test helper: reads a one-partition topic of the local broker (scripts/kafka-start.sh) from the start */
public class TopicRead {
	public static final String BROKER = "127.0.0.1:18601";

	// the lines of all records (KafkaTask joins a batch with CRLF), once at least `want` are in
	// or after waitMs; then polls one more second so a late duplicate would show too
	public static List<String> lines(String topic, int want, long waitMs) {
		Properties props = new Properties();
		props.put("bootstrap.servers", BROKER);
		props.put("key.deserializer", StringDeserializer.class.getName());
		props.put("value.deserializer", StringDeserializer.class.getName());
		List<String> out = new ArrayList<>();
		try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props)) {
			TopicPartition part = new TopicPartition(topic, 0);
			consumer.assign(Collections.singletonList(part));
			consumer.seekToBeginning(Collections.singletonList(part));
			long end = System.currentTimeMillis() + waitMs;
			while (System.currentTimeMillis() < end) {
				for (ConsumerRecord<String, String> rcd : consumer.poll(Duration.ofMillis(200)))
					out.addAll(Arrays.asList(rcd.value().split("\r\n")));
				if (out.size() >= want) end = Math.min(end, System.currentTimeMillis() + 1000L);
			}
		}
		return out;
	}
}
