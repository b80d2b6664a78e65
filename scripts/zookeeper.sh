#!/usr/bin/env bash
# Starts a standalone ZooKeeper server (org.apache.zookeeper from Maven Central, the version that
# zkclient brings) on 127.0.0.1, in the background, and waits until it accepts connections.
# Usage: scripts/zookeeper.sh [port]   (default 2181; stop it with: kill $(cat target/zookeeper/pid))
set -euo pipefail
cd "$(dirname "$0")/.."
port="${1:-2181}"
dir="$PWD/target/zookeeper"
mkdir -p "$dir/data"
mvn -B -q -Dstyle.color=never dependency:build-classpath -Dmdep.outputFile=target/cp.txt
printf 'tickTime=2000\ndataDir=%s\nclientPort=%s\nclientPortAddress=127.0.0.1\nadmin.enableServer=false\n' "$dir/data" "$port" > "$dir/zoo.cfg"
nohup java -cp "$(cat target/cp.txt)" org.apache.zookeeper.server.ZooKeeperServerMain "$dir/zoo.cfg" > "$dir/server.log" 2>&1 &
echo $! > "$dir/pid"
for _ in $(seq 60); do
	if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then echo "ZooKeeper ready on 127.0.0.1:$port"; exit 0; fi
	sleep 0.5
done
echo "ZooKeeper did not start, see $dir/server.log" >&2; exit 1
