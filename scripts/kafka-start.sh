#!/usr/bin/env bash
# Starts a single-node Kafka broker (KRaft, broker and controller in one JVM) on loopback for
# KafkaTask and its tests: broker 127.0.0.1:18601, controller 127.0.0.1:18602. The broker jars
# (org.apache.kafka:kafka_2.13, see kafka-pom.xml) are fetched from Maven Central on first use.
# Runs in the background with a temp log dir and returns once the broker is ready.
# "kafka-start.sh stop" stops the broker this script started; a start after it keeps the records.
set -euo pipefail
cd "$(dirname "$0")"
PORT=${KAFKA_PORT:-18601}; CPORT=${KAFKA_CPORT:-18602}
RUN=${TMPDIR:-/tmp}/frmwk-kafka-$PORT
JARS=target/kafka-jars
if [ "${1:-}" = stop ]; then
	PID=$(cat "$RUN/pid" 2>/dev/null || true)
	[ -n "$PID" ] && kill "$PID" 2>/dev/null || exit 0
	while kill -0 "$PID" 2>/dev/null; do sleep 0.3; done; echo "kafka stopped"; exit 0
fi
if (exec 3<>/dev/tcp/127.0.0.1/$PORT) 2>/dev/null; then echo "kafka already up on $PORT"; exit 0; fi
[ -d "$JARS" ] || mvn -B -q -ntp -f kafka-pom.xml dependency:copy-dependencies -DoutputDirectory="$JARS"
mkdir -p "$RUN/data"
cat > "$RUN/server.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:$CPORT
listeners=PLAINTEXT://127.0.0.1:$PORT,CONTROLLER://127.0.0.1:$CPORT
advertised.listeners=PLAINTEXT://127.0.0.1:$PORT
controller.listener.names=CONTROLLER
listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT
log.dirs=$RUN/data
num.partitions=1
offsets.topic.num.partitions=1
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
auto.create.topics.enable=true
PROPS
printf 'log4j.rootLogger=INFO, A\nlog4j.appender.A=org.apache.log4j.ConsoleAppender\nlog4j.appender.A.layout=org.apache.log4j.PatternLayout\nlog4j.appender.A.layout.ConversionPattern=[%%d] %%p %%m (%%c)%%n\n' > "$RUN/log4j.properties"
JAVA=(java -Xmx512m -cp "$JARS/*" -Dlog4j.configuration="file:$RUN/log4j.properties")
[ -f "$RUN/data/meta.properties" ] || "${JAVA[@]}" kafka.tools.StorageTool format -t "$("${JAVA[@]}" kafka.tools.StorageTool random-uuid)" -c "$RUN/server.properties" > "$RUN/format.log"
nohup "${JAVA[@]}" kafka.Kafka "$RUN/server.properties" > "$RUN/server.log" 2>&1 &
echo $! > "$RUN/pid"
for i in $(seq 1 120); do
	if grep -q "Kafka Server started" "$RUN/server.log"; then echo "kafka up on 127.0.0.1:$PORT (log $RUN/server.log)"; exit 0; fi
	kill -0 "$(cat "$RUN/pid")" 2>/dev/null || break
	sleep 0.5
done
echo "kafka failed to start, see $RUN/server.log"; tail -20 "$RUN/server.log"; exit 1
