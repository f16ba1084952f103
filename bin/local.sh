#!/usr/bin/env bash
# Runs the connector's surroundings on this machine: MariaDB (stubs/mariadb.sh), the Canal server
# (stubs/canal-server) on 11111, ZooKeeper on 2181 in cluster mode, and for `start` a Kafka broker
# (9092) and a Kafka Connect worker (REST on 8083) running config/canal-source*.properties.
# Logs and pids go to .run/.
#   bin/local.sh test              MariaDB and the Canal server, then the build and its tests
#   bin/local.sh start [cluster]   the connector in Kafka Connect, as users run it
#   bin/local.sh stop              stops what the commands above started
set -euo pipefail
cd "$(dirname "$0")/.."
RUN=.run
LIB=$RUN/kafka-lib
LOG4J=-Dlog4j.configuration=file:config/log4j.properties
mkdir -p $RUN

background() { # NAME COMMAND...: runs COMMAND with its log in .run/NAME.log and its pid in .run/NAME.pid
  local name=$1
  shift
  nohup "$@" > $RUN/$name.log 2>&1 &
  echo $! > $RUN/$name.pid
}

wait_port() {
  for _ in $(seq 90); do
    (echo > /dev/tcp/127.0.0.1/$1) 2>/dev/null && return
    sleep 1
  done
  echo "nothing listens on port $1; see $RUN/*.log" >&2
  exit 1
}

kafka_lib() {
  [ -d $LIB ] || mvn -q -B -f config/kafka-host-pom.xml dependency:copy-dependencies -DoutputDirectory="$PWD/$LIB"
}

canal() { # [cluster]
  bash stubs/mariadb.sh
  mvn -q -B -f stubs/canal-server/pom.xml package
  local zk=()
  if [ "${1:-}" = cluster ]; then
    kafka_lib
    background zookeeper java -cp "$LIB/*" $LOG4J org.apache.zookeeper.server.ZooKeeperServerMain 2181 $RUN/zookeeper-data
    wait_port 2181
    zk=(127.0.0.1:2181)
  fi
  background canal-server java -cp "stubs/canal-server/target/classes:$(cat stubs/canal-server/target/classpath.txt)" \
    CanalServerLauncher 127.0.0.1:11111 example 127.0.0.1:3306 "${zk[@]}"
  wait_port 11111
}

case "${1:-}" in
  test)
    canal
    mvn -B package
    ;;
  start)
    canal "${2:-}"
    kafka_lib
    mvn -q -B package -DskipTests
    rm -rf $RUN/kafka-data $RUN/connect.offsets
    java -cp "$LIB/*" $LOG4J kafka.tools.StorageTool format -t "$(java -cp "$LIB/*" $LOG4J kafka.tools.StorageTool random-uuid)" \
      -c config/server.properties > $RUN/kafka-format.log
    background kafka java -cp "$LIB/*" $LOG4J kafka.Kafka config/server.properties
    wait_port 9092
    connector=config/canal-source.properties
    [ "${2:-}" = cluster ] && connector=config/canal-source-cluster.properties
    background connect java -cp "$LIB/*" $LOG4J org.apache.kafka.connect.cli.ConnectStandalone config/worker.properties $connector
    wait_port 8083
    echo "Kafka Connect runs $connector; REST on http://127.0.0.1:8083, broker on 127.0.0.1:9092"
    ;;
  stop)
    for pid in $RUN/*.pid; do
      [ -e "$pid" ] || continue
      kill "$(cat "$pid")" 2>/dev/null && timeout 30 tail --pid="$(cat "$pid")" -f /dev/null || true
      rm -f "$pid"
    done
    rm -rf $RUN/zookeeper-data
    service mariadb stop > /dev/null || true
    ;;
  *)
    sed -n '2,8p' "$0"
    exit 2
    ;;
esac
