package com.braremex;

import com.brirazo.logging.LogLevel;
import com.brirazo.testage.PerfUtil;
import com.brirazo.toolkits.TimeUtil;
import com.brinotra.logger.AgentDBS;
import com.brinotra.logger.ServerLogit;
import com.ralberia.Bootstrap;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public class FlumeTest {
    public static void main(String[] args) {

        // Startup order: system first (it starts the one Kafka task), then log agents; a second
        // KafkaTask here would drain the same store and send records twice.
        Bootstrap.THEONE.bootSystem(null);

        AgentDBS.initAll();



        ServerLogit.setLevel(LogLevel.Print,ServerLogit.class);

        AtomicLong atom = new AtomicLong();

        // Each event logs a message numbered from 1 by atom, shared across all runs, then blocks
        // 10 ms.
        PerfUtil.runPerform(()->{
            ServerLogit.flume(e->{
                e.put("a",atom.incrementAndGet()+" msg - "+new Date());
                TimeUtil.block(10L);
            });
        },10000L,1);
    }
}
