/*
 * Starts one combined broker and controller node plus a schema registry server on the first call
 * to bootstrapServers. Both are kept for the rest of the JVM and stopped from a shutdown hook.
 * Every helper that needs the broker or registry calls bootstrapServers first, so any of them can
 * be the first call. The other helpers build metadata as the engine fills it, send and read raw
 * bytes with the plain Kafka clients, and run the project's producer for one record at a time.
 */
package com.torrimex.kafka;

import com.indy.engine.common.tools.OutputStreamTransformer.StatisticHandler;
import com.sun.net.httpserver.HttpServer;
import com.torrimex.kafka.example.KafkaExample;
import com.torrimex.kafka.producer.KafkaProducerMetaData;
import com.torrimex.kafka.producer.KafkaTopicExchange;
import com.torrimex.kafka.producer.KafkaTopicMetaData;
import com.torrimex.kafka.producer.impl.KafkaTopicProducerImpl;

import io.confluent.kafka.schemaregistry.SchemaRegistryServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.test.TestKitNodes;

/**
 * One in-process Kafka broker and schema registry stand-in for the whole test run, and what the tests share
 */
public final class TestKafka {

	private static KafkaClusterTestKit cluster;
	private static HttpServer registry;

	private TestKafka() {
	}

	/**
	 * The method is synchronized so that concurrent first calls start a single cluster and
	 * registry rather than two.
	 */
	public static synchronized String bootstrapServers() throws Exception {
		if (cluster == null) {
			// With one broker, the offsets topic needs replication factor 1, or groups could not
			// commit offsets. A zero initial rebalance delay lets a consumer's group join complete
			// without waiting.
			cluster = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder()
					.setCombined(true).setNumBrokerNodes(1).setNumControllerNodes(1).build())
					.setConfigProp("offsets.topic.replication.factor", "1")
					.setConfigProp("group.initial.rebalance.delay.ms", "0")
					.build();
			// The storage is formatted before startup. Waiting for ready brokers means the
			// returned address already accepts requests.
			cluster.format();
			cluster.startup();
			cluster.waitForReadyBrokers();
			// Port 0 lets the system pick a free port, which registryUrl reads back.
			registry = SchemaRegistryServer.start(0);
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				registry.stop(0);
				try {
					cluster.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}));
		}
		return cluster.bootstrapServers();
	}

	/**
	 * bootstrap.servers and schema.registry.url, as properties text
	 */
	public static String serverProperties() throws Exception {
		return "bootstrap.servers=" + bootstrapServers() + "\nschema.registry.url=" + registryUrl();
	}

	public static String registryUrl() throws Exception {
		// This call is only for its side effect: the registry is started there, and registry stays
		// null until then.
		bootstrapServers();
		return "http://localhost:" + registry.getAddress().getPort();
	}

	public static void createTopic(String topic, int partitions) throws Exception {
		try (Admin admin = Admin.create(Map.of("bootstrap.servers", bootstrapServers()))) {
			// get() blocks until the topic exists. Creating a name that already exists fails, so
			// each caller needs a fresh topic name.
			admin.createTopics(List.of(new NewTopic(topic, partitions, (short) 1))).all().get();
		}
	}

	public static void send(String topic, Integer partition, String key, String value) throws Exception {
		// A producer is created for each record, and get() waits for the broker's acknowledgement,
		// so the record can be read as soon as this returns.
		try (KafkaProducer<byte[], byte[]> producer = new KafkaProducer<>(Map.of("bootstrap.servers", bootstrapServers()),
				new ByteArraySerializer(), new ByteArraySerializer())) {
			// A null partition leaves the choice to the producer. A null key is sent as null, but
			// the value must not be null.
			producer.send(new ProducerRecord<>(topic, partition, key == null ? null : key.getBytes(), value.getBytes())).get();
		}
	}

	/**
	 * The first count records of a topic, as they stand there
	 */
	public static List<ConsumerRecord<byte[], byte[]>> read(String topic, int count) throws Exception {
		List<ConsumerRecord<byte[], byte[]>> records = new ArrayList<>();
		try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(Map.of("bootstrap.servers", bootstrapServers()),
				new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
			// assign skips group membership, so reading always starts from the beginning and
			// commits nothing that would affect the groups under test.
			consumer.assign(consumer.partitionsFor(topic).stream()
					.map(info -> new TopicPartition(topic, info.partition())).collect(Collectors.toList()));
			consumer.seekToBeginning(consumer.assignment());
			// The loop waits at most 10 s and can return fewer than count records. It can also
			// return more, because each poll adds every record it got.
			long end = System.currentTimeMillis() + 10000;
			while (records.size() < count && System.currentTimeMillis() < end) {
				consumer.poll(Duration.ofMillis(200)).forEach(records::add);
			}
		}
		return records;
	}

	public static KafkaTopicMetaData.Field field(KafkaTopicMetaData.ContentType contentType, String serializer,
			String deserializer, String schema) {
		KafkaTopicMetaData.Field field = new KafkaTopicMetaData.Field();
		field.contentType = contentType;
		field.serializer = serializer;
		field.deserializer = deserializer;
		field.schema = schema;
		return field;
	}

	public static KafkaTopicMetaData topic(String name, KafkaTopicMetaData.Field value) {
		KafkaTopicMetaData topic = new KafkaTopicMetaData();
		topic.topicName = name;
		// The key always gets a Field with all members null, never a null Field.
		topic.key = new KafkaTopicMetaData.Field();
		topic.value = value;
		return topic;
	}

	public static StatisticHandler statistics(Map<String, Long> statistics) {
		// merge adds up repeated reports of the same name: two KAFKA_CONSUME reports of 1 give 2.
		return (name, count) -> statistics.merge(name, count, Long::sum);
	}

	/**
	 * An Avro value as the engine hands it over: the XML events of the text
	 */
	public static Object events(String xml) throws Exception {
		return KafkaExample.engineValue(xml, field(KafkaTopicMetaData.ContentType.avro, null, null, null));
	}

	/**
	 * Sends one record through the project's producer, as the engine does
	 */
	public static KafkaTopicExchange produce(KafkaProducerMetaData metadata, Object key, Object value, Map<String, Object> headers)
			throws Exception {
		KafkaTopicProducerImpl producer = new KafkaTopicProducerImpl();
		// The order follows the engine: init, then handleObject, then close. The content-path
		// callback is ignored.
		producer.init(metadata, (name, path, serializer) -> {
		});
		KafkaTopicExchange exchange = new KafkaTopicExchange();
		exchange.key = key;
		exchange.value = value;
		exchange.headers = headers;
		// close runs even when the send throws. The exchange is returned so callers can check the
		// offset, partition, topic and timestamp written back into it.
		try {
			producer.handleObject(exchange, metadata, statistics(new HashMap<>()));
		} finally {
			producer.close();
		}
		return exchange;
	}
}
