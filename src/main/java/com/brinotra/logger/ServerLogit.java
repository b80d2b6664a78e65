package com.brinotra.logger;

import com.alibaba.fastjson.JSONObject;
import com.brirazo.logging.LogLevel;
import com.brirazo.logging.Loggers;
import com.brirazo.toolkits.TimeUtil;
import com.brirazo.toolkits.sunjvm.JOption;

import java.util.function.Consumer;
import java.util.function.Supplier;

/* Server log; flume and error records also go to the agent store while magent.open is set */
public class ServerLogit {
	public static void setLevel(LogLevel level, Class<?> owner) { Loggers.setLevel(owner, level); }

	public static void trace(Object... parts) { Loggers.write(ServerLogit.class, LogLevel.Trace, parts); }

	public static void info(Object... parts) { Loggers.write(ServerLogit.class, LogLevel.Info, parts); }

	public static void info(Supplier<String> msg) {
		if (Loggers.enabled(ServerLogit.class, LogLevel.Info)) info(msg.get());
	}

	public static void print(Object... parts) { Loggers.write(ServerLogit.class, LogLevel.Print, parts); }

	public static void warn(Object... parts) { Loggers.write(ServerLogit.class, LogLevel.Warn, parts); }

	/* Error is the top level, always written, so the message is always built */
	public static void error(Supplier<String> msg) { error(msg.get()); }

	public static void error(Object... parts) {
		Loggers.write(ServerLogit.class, LogLevel.Error, parts);
		if (!agentOpen()) return;
		Throwable thrown = null;
		for (Object part : parts) {
			if (part instanceof Throwable) thrown = (Throwable) part;
		}
		JSONObject json = new JSONObject();
		json.put("time", TimeUtil.getDateTime());
		json.put("thread", Thread.currentThread().getName());
		if (thrown != null) json.put("type", thrown.getClass().getName());
		json.put("text", Loggers.mergeData(parts));
		record(thrown == null ? "p_error" : "p_throw", json.toJSONString());
	}

	/* Lets the filler build one call record, then queues it for KafkaTask */
	public static void flume(Consumer<JSONObject> filler) {
		JSONObject json = new JSONObject();
		filler.accept(json);
		if (agentOpen()) record("p_flume", json.toJSONString());
		else trace("flume=", json);
	}

	private static boolean agentOpen() {
		return JOption.OPTION.boolEnv("magent.open");
	}

	/* JSON text escapes CR/LF, so each record stays one line */
	private static void record(String queue, String text) {
		try {
			AgentDBS.Target.offer(queue, text);
		} catch (RuntimeException e) {
			// written directly: error() here would record again
			Loggers.write(ServerLogit.class, LogLevel.Warn, "AgentDBS offer failed, queue=", queue, ", data=", text, e);
		}
	}
}
