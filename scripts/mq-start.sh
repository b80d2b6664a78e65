#!/usr/bin/env bash
# Starts a RocketMQ 3.2.6 name server and broker (Maven Central jars, see scripts/mq/pom.xml) in
# the background for loopback clients (the broker registers as 127.0.0.1) and waits until both are
# up. The store, logs and config live in a temporary folder. The topics named as arguments (default
# FrmwkTest) are created first; the broker creates none by itself (autoCreateTopicEnable=false).
#   scripts/mq-start.sh [topic...]   start (name server 127.0.0.1:18576, broker 127.0.0.1:18511)
#   scripts/mq-start.sh stop         stop both (or MQ_STOP=broker to stop the broker only)
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
ns_port=${MQ_NS_PORT:-18576}
bk_port=${MQ_BK_PORT:-18511}
run=${MQ_RUN:-${TMPDIR:-/tmp}/frmwk-mq-$ns_port}

stop() {
	for n in ${MQ_STOP:-broker namesrv}; do
		[ -f "$run/$n.pid" ] || continue
		pid=$(cat "$run/$n.pid"); kill "$pid" 2>/dev/null || true
		for _ in $(seq 150); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
		kill -9 "$pid" 2>/dev/null || true
		rm -f "$run/$n.pid"
	done
}
if [ "${1:-}" = stop ]; then stop; exit 0; fi
stop
[ $# -gt 0 ] || set -- FrmwkTest

lib="$here/mq/target/lib"
if [ ! -f "$lib/rocketmq-broker-3.2.6.jar" ]; then
	mvn -B -q -ntp -Dstyle.color=never -f "$here/mq/pom.xml" dependency:copy-dependencies -DoutputDirectory="$lib"
fi

rm -rf "$run"; mkdir -p "$run/conf" "$run/store/config" "$run/logs"
for n in namesrv broker; do cat > "$run/conf/logback_$n.xml" <<XML
<configuration>
	<appender name="F" class="ch.qos.logback.core.FileAppender">
		<file>$run/logs/$n.log</file>
		<encoder><pattern>%d{HH:mm:ss.SSS} %-5level %logger{0} - %msg%n</pattern></encoder>
	</appender>
	<root level="INFO"><appender-ref ref="F"/></root>
</configuration>
XML
done
cat > "$run/conf/namesrv.properties" <<PROP
listenPort=$ns_port
kvConfigPath=$run/namesrv/kvConfig.json
PROP
cat > "$run/conf/broker.properties" <<PROP
namesrvAddr=127.0.0.1:$ns_port
brokerIP1=127.0.0.1
brokerIP2=127.0.0.1
brokerName=frmwk
listenPort=$bk_port
haListenPort=$((bk_port + 1))
autoCreateTopicEnable=false
storePathRootDir=$run/store
storePathCommitLog=$run/store/commitlog
mapedFileSizeCommitLog=16777216
mapedFileSizeConsumeQueue=240000
PROP
# topics.json is the broker's own topic table, read at start
{
	printf '{"dataVersion":{"counter":1,"timestatmp":0},"topicConfigTable":{'
	sep=
	for t in "$@"; do
		printf '%s"%s":{"topicName":"%s","readQueueNums":4,"writeQueueNums":4,"perm":6,"topicFilterType":"SINGLE_TAG","topicSysFlag":0,"order":false}' "$sep" "$t" "$t"
		sep=,
	done
	printf '}}\n'
} > "$run/store/config/topics.json"

opts=(-Xms64m -Xmx256m -Duser.home="$run" -Drocketmq.home.dir="$run"
	--add-opens java.base/java.nio=ALL-UNNAMED --add-opens java.base/jdk.internal.ref=ALL-UNNAMED
	--add-opens java.base/sun.nio.ch=ALL-UNNAMED)
start() { # name, main class, ready port
	nohup java "${opts[@]}" -cp "$lib/*" "$2" -c "$run/conf/$1.properties" > "$run/logs/$1.out" 2>&1 &
	echo $! > "$run/$1.pid"
	for _ in $(seq 150); do
		if grep -q "boot success" "$run/logs/$1.out"; then return 0; fi
		kill -0 "$(cat "$run/$1.pid")" 2>/dev/null || break
		sleep 0.2
	done
	echo "$1 did not start:" >&2; cat "$run/logs/$1.out" >&2; return 1
}
start namesrv com.alibaba.rocketmq.namesrv.NamesrvStartup
start broker com.alibaba.rocketmq.broker.BrokerStartup
echo "RocketMQ name server 127.0.0.1:$ns_port, broker 127.0.0.1:$bk_port, topics: $*, folder $run"
