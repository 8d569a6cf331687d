#!/usr/bin/env bash
# The README's commands.
#   ./kafka.sh start | stop       a real Kafka broker (KRaft, one node) on localhost:9092 and the
#                                 schema registry stand-in on localhost:8081; data and logs in target/services
#   ./kafka.sh produce|consume|reset ...   the example that plays the xDI engine's part (KafkaExample)
set -euo pipefail
cd "$(dirname "$0")"
D=target/services
L=-Dorg.slf4j.simpleLogger.defaultLogLevel=warn
build() {
  mkdir -p target
  mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt > target/build.log 2>&1 \
    || { cat target/build.log; exit 1; }
  CP="target/classes:$(cat target/classpath.txt)"
}
case "${1:-}" in
start)
  build
  mkdir -p $D
  cat > $D/server.properties <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@localhost:9093
listeners=PLAINTEXT://localhost:9092,CONTROLLER://localhost:9093
controller.listener.names=CONTROLLER
log.dirs=$PWD/$D/kafka-data
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
PROPS
  [ -f $D/kafka-data/meta.properties ] || java $L -cp "$CP" kafka.tools.StorageTool format \
    -t "$(java $L -cp "$CP" kafka.tools.StorageTool random-uuid)" -c $D/server.properties > /dev/null
  java -Xmx512m -cp "$CP" kafka.Kafka $D/server.properties > $D/broker.log 2>&1 &
  echo $! > $D/broker.pid
  java -Xmx128m -cp "$CP" io.confluent.kafka.schemaregistry.SchemaRegistryServer 8081 > $D/registry.log 2>&1 &
  echo $! > $D/registry.pid
  for _ in $(seq 300); do
    grep -q "Kafka Server started" $D/broker.log && break
    kill -0 "$(cat $D/broker.pid)" 2> /dev/null || { cat $D/broker.log; exit 1; }
    sleep 0.2
  done
  grep -q "Kafka Server started" $D/broker.log
  echo "Kafka broker on localhost:9092, schema registry stand-in on localhost:8081 (logs in $D)"
  ;;
stop)
  for pid in $(cat $D/*.pid 2> /dev/null); do
    kill "$pid" 2> /dev/null || continue
    while kill -0 "$pid" 2> /dev/null; do sleep 0.2; done
  done
  rm -f $D/*.pid
  ;;
*)
  build
  exec java $L -cp "$CP" com.torrimex.kafka.example.KafkaExample "$@"
  ;;
esac
