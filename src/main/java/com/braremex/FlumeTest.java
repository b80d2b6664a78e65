/*
 * Boots the system, calls AgentDBS.initAll, starts a Kafka task and sets the ServerLogit level, in
 * that order, then drives ServerLogit.flume under PerfUtil.runPerform, with each call putting a
 * numbered, timestamped entry under key "a".
 */
package com.braremex;

import com.brirazo.logging.LogLevel;
import com.brirazo.testage.PerfUtil;
import com.brirazo.toolkits.TimeUtil;
import com.brinotra.logger.AgentDBS;
import com.brinotra.logger.ServerLogit;
import com.ralberia.Bootstrap;
import com.ralberia.KafkaTask;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public class FlumeTest {
    public static void main(String[] args) {

        Bootstrap.THEONE.bootSystem(null);

        AgentDBS.initAll();

        new KafkaTask().setInterval(2000L)
                         .startIsolate();



        ServerLogit.setLevel(LogLevel.Print,ServerLogit.class);

        AtomicLong atom = new AtomicLong();

        PerfUtil.runPerform(()->{
            ServerLogit.flume(e->{
                // atom is shared by every call, so entries are numbered 1, 2, 3 and so on without
                // gaps or repeats, whichever thread runs them.
                e.put("a",atom.incrementAndGet()+" msg - "+new Date());
                TimeUtil.block(10L);
            });
        },10000L,1);
    }
}
