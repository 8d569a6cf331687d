/*
 * Tests KafkaConsumerImpl end to end against the shared broker and registry. Records are sent
 * either as raw bytes through TestKafka or as Avro through the project's producer. They are then
 * read with consume, which follows the engine's order: init, handleObject, drain the iterator,
 * close. Statistics go into a map, so each case can check the KAFKA_CONSUME, KAFKA_CONSUME_ERROR
 * and KAFKA_POLL counts. Group and topic names are unique per case because committed offsets last
 * as long as the broker.
 */
package com.torrimex.kafka.consumer.impl;

import static com.torrimex.kafka.TestKafka.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;
import com.torrimex.kafka.TestKafka;
import com.torrimex.kafka.example.KafkaExample;
import com.torrimex.kafka.consumer.KafkaConsumerExchange;
import com.torrimex.kafka.consumer.KafkaConsumerMetaData;
import com.torrimex.kafka.producer.KafkaProducerMetaData;
import com.torrimex.kafka.producer.KafkaTopicMetaData;
import com.torrimex.kafka.producer.KafkaTopicMetaData.ContentType;

import io.confluent.kafka.schemaregistry.avro.AvroSchema;
import io.confluent.kafka.schemaregistry.client.CachedSchemaRegistryClient;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.header.Header;
import org.junit.jupiter.api.Test;

class KafkaConsumerImplTest {

	static final String AVRO_SERIALIZER = "io.confluent.kafka.serializers.KafkaAvroSerializer";
	static final String AVRO_DESERIALIZER = "io.confluent.kafka.serializers.KafkaAvroDeserializer";

	static KafkaConsumerMetaData metadata(String group, String topic, KafkaTopicMetaData.Field value) throws Exception {
		KafkaConsumerMetaData metadata = new KafkaConsumerMetaData();
		metadata.groupName = group;
		metadata.topic = TestKafka.topic(topic, value);
		metadata.serverProperties = TestKafka.serverProperties();
		metadata.consumerProperties = "";
		metadata.pollTimeout = 3000L; // room for the group to join before the first poll ends
		return metadata;
	}

	/**
	 * Runs the consumer as the engine does and gives the messages it read
	 */
	static List<KafkaConsumerExchange.Message> consume(KafkaConsumerMetaData metadata, Map<String, Long> statistics) throws Exception {
		List<KafkaConsumerExchange.Message> messages = new ArrayList<>();
		KafkaConsumerImpl consumer = new KafkaConsumerImpl();
		try {
			consumer.init(metadata, (name, path, serializer) -> {
			});
			KafkaConsumerExchange exchange = new KafkaConsumerExchange();
			consumer.handleObject(exchange, metadata, TestKafka.statistics(statistics));
			// The iterator is drained before close, so the list still holds every message once the
			// consumer is closed.
			exchange.getTopics().forEachRemaining(messages::add);
		} finally {
			consumer.close();
		}
		return messages;
	}

	/**
	 * Sends an Avro value given as XML through the project's producer
	 */
	static void produceAvro(String topic, String schema, String xml) throws Exception {
		KafkaProducerMetaData metadata = new KafkaProducerMetaData();
		// The value Field names the registry Avro serializer and the writer schema, so the schema
		// is registered under the subject topic-value, which the error case looks up later.
		metadata.topic = TestKafka.topic(topic, field(ContentType.avro, AVRO_SERIALIZER, null, schema));
		metadata.serverProperties = TestKafka.serverProperties();
		metadata.producerProperties = "";
		// The key has a Field with no content type and goes out as the plain string "avro-key",
		// which the Avro case reads back.
		TestKafka.produce(metadata, "avro-key", TestKafka.events(xml), null);
	}

	@Test
	void readsTheTopicOnceAndCommits() throws Exception {
		TestKafka.send("consume-job", null, "k1", "v1");
		TestKafka.send("consume-job", null, "k2", "v2");
		KafkaConsumerMetaData metadata = metadata("consume-job-group", "consume-job", field(null, null, null, null));
		Map<String, Long> statistics = new HashMap<>();

		List<KafkaConsumerExchange.Message> messages = consume(metadata, statistics);

		assertEquals(2, messages.size());
		assertEquals("k2", messages.get(1).key);
		assertEquals("v2", messages.get(1).value);
		assertEquals(1L, messages.get(1).offset);
		assertEquals("consume-job-group", messages.get(1).group);
		// Each handed-on message counts once, so two records give 2.
		assertEquals(2L, statistics.get("KAFKA_CONSUME"));
		// The first read committed its offsets, so a second read with the same group gets nothing.
		assertEquals(0, consume(metadata, new HashMap<>()).size());
	}

	@Test
	void givesJsonInAMapAndAvroAsTheXmlItWasSentAs() throws Exception {
		TestKafka.send("consume-json", null, null, "{\"a\":1}");
		KafkaTopicMetaData.Field json = field(ContentType.json, null, null, null);
		// A JSON value comes back as a map whose single entry "e" holds the text as sent, not
		// parsed.
		assertEquals(Map.of("e", "{\"a\":1}"), consume(metadata("json-group", "consume-json", json), new HashMap<>()).get(0).value);

		String schema = "{\"type\":\"record\",\"name\":\"Customer\",\"fields\":["
				+ "{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"age\",\"type\":\"int\"},{\"name\":\"id\",\"type\":\"long\"},"
				+ "{\"name\":\"score\",\"type\":\"double\"},{\"name\":\"ratio\",\"type\":\"float\"},{\"name\":\"active\",\"type\":\"boolean\"},"
				+ "{\"name\":\"level\",\"type\":{\"type\":\"enum\",\"name\":\"Level\",\"symbols\":[\"LOW\",\"HIGH\"]}},"
				+ "{\"name\":\"tags\",\"type\":{\"type\":\"array\",\"items\":\"string\"}},"
				+ "{\"name\":\"address\",\"type\":{\"type\":\"record\",\"name\":\"Address\",\"fields\":[{\"name\":\"city\",\"type\":\"string\"}]}},"
				+ "{\"name\":\"email\",\"type\":[\"null\",\"string\"],\"default\":null}]}";
		// Elements follow the schema's field order and email is left out, because the reader
		// writes fields in schema order and writes no element for a null. This makes the text read
		// back equal to this string.
		String xml = "<Customer><name>Ada</name><age>36</age><id>12345678901</id><score>9.5</score><ratio>0.25</ratio>"
				+ "<active>true</active><level>HIGH</level><tags>a</tags><tags>b</tags><address><city>London</city></address></Customer>";
		produceAvro("consume-avro", schema, xml);

		KafkaConsumerExchange.Message message = consume(metadata("avro-group", "consume-avro",
				field(ContentType.avro, null, AVRO_DESERIALIZER, schema)), new HashMap<>()).get(0);

		assertEquals("avro-key", message.key);
		assertEquals(xml, KafkaExample.text(message.value));
	}

	@Test
	void sendsRecordsThatCannotBeReadToTheErrorTopic() throws Exception {
		String v1 = "{\"type\":\"record\",\"name\":\"Item\",\"fields\":[{\"name\":\"id\",\"type\":\"int\"}]}";
		String v2 = "{\"type\":\"record\",\"name\":\"Item\",\"fields\":[{\"name\":\"id\",\"type\":\"int\"},{\"name\":\"size\",\"type\":\"int\"}]}";
		// There are four records: valid v1 Avro, plain text at offset 1, the two-byte value "ab",
		// and Avro written with v2 and registered under the same subject. The consumer reads with
		// v1, so the last three fail.
		produceAvro("errors-in", v1, "<Item><id>1</id></Item>");
		TestKafka.send("errors-in", null, "text-key", "plain text");
		TestKafka.send("errors-in", null, "short-key", "ab");
		produceAvro("errors-in", v2, "<Item><id>2</id><size>3</size></Item>");
		KafkaConsumerMetaData metadata = metadata("errors-group", "errors-in", field(ContentType.avro, null, AVRO_DESERIALIZER, v1));
		// The error topic gets a null value Field, because failed records are copied as the bytes
		// they arrived with.
		metadata.errorTopic = TestKafka.topic("errors-out", null);
		// The prefix "t" comes before each technical header name, and techHeaderAsString makes the
		// header values text, which is why they are read with new String below.
		metadata.techHeaderPrefix = "t";
		metadata.techHeaderAsString = true;
		Map<String, Long> statistics = new HashMap<>();

		List<KafkaConsumerExchange.Message> messages = consume(metadata, statistics);

		assertNull(messages.get(0).valueErrorMessage);
		assertEquals(Messages.getString("KafkaConsumerImpl.3"), messages.get(1).valueErrorMessage);
		assertEquals(Messages.getString("KafkaConsumerImpl.2"), messages.get(2).valueErrorMessage);
		try (CachedSchemaRegistryClient client = new CachedSchemaRegistryClient(TestKafka.registryUrl(), 10)) {
			AvroSchema newer = new AvroSchema(new Schema.Parser().parse(v2));
			AvroSchema older = new AvroSchema(new Schema.Parser().parse(v1));
			// The expected text is built here the same way: the registry id of v2, the subject, 1,
			// and the list newer.isBackwardCompatible(older) returns, joined with ", ".
			assertEquals(MessageFormat.format(Messages.getString("KafkaConsumerImpl.4"), client.getId("errors-in-value", newer),
					"errors-in-value", 1, String.join(", ", newer.isBackwardCompatible(older))), messages.get(3).valueErrorMessage);
		}
		// Failed records are still handed on with an error message, but they count as
		// KAFKA_CONSUME_ERROR, so only the first record counts as KAFKA_CONSUME.
		assertEquals(3L, statistics.get("KAFKA_CONSUME_ERROR"));
		assertEquals(1L, statistics.get("KAFKA_CONSUME"));

		// The error copy keeps the original key and value bytes. Its headers give the source
		// topic, partition and offset.
		List<ConsumerRecord<byte[], byte[]>> errors = TestKafka.read("errors-out", 3);
		assertEquals("text-key", new String(errors.get(0).key()));
		assertEquals("plain text", new String(errors.get(0).value()));
		Map<String, String> headers = new HashMap<>();
		for (Header header : errors.get(0).headers()) {
			headers.put(header.key(), new String(header.value()));
		}
		assertEquals(Map.of("tValueErrorMessage", Messages.getString("KafkaConsumerImpl.3"), "tOriginalOffset", "1",
				"tOriginalPartition", "0", "tOriginalTopic", "errors-in"), headers);
	}

	@Test
	void stopsByPollCallsTimeoutOrFirstEmptyPoll() throws Exception {
		TestKafka.createTopic("consume-stops", 1);
		// With readMaxPollCalls set, an empty topic is polled exactly that many times, so the stop
		// on the first empty poll does not apply here.
		for (long maxPolls : new long[] { 1, 2 }) {
			KafkaConsumerMetaData metadata = metadata("stops-polls-" + maxPolls, "consume-stops", field(null, null, null, null));
			metadata.readMaxPollCalls = maxPolls;
			metadata.pollTimeout = 100L;
			Map<String, Long> statistics = new HashMap<>();
			consume(metadata, statistics);
			assertEquals(maxPolls, statistics.get("KAFKA_POLL"));
		}

		KafkaConsumerMetaData metadata = metadata("stops-timeout", "consume-stops", field(null, null, null, null));
		// With a 2000 ms readTimeout and 200 ms polls, an empty topic is polled for at least the
		// whole 2000 ms.
		metadata.readTimeout = 2000L;
		metadata.pollTimeout = 200L;
		Map<String, Long> statistics = new HashMap<>();
		long start = System.currentTimeMillis();
		consume(metadata, statistics);
		assertTrue(System.currentTimeMillis() - start >= 2000);

		metadata = metadata("stops-empty", "consume-stops", field(null, null, null, null));
		// With neither limit set, reading stops after the first empty poll, which waits the full
		// 1500 ms pollTimeout. That gives one KAFKA_POLL.
		metadata.pollTimeout = 1500L;
		statistics = new HashMap<>();
		start = System.currentTimeMillis();
		consume(metadata, statistics);
		assertTrue(System.currentTimeMillis() - start >= 1500);
		assertEquals(1L, statistics.get("KAFKA_POLL"));
	}

	@Test
	void failsWithoutBootstrapServers() throws Exception {
		KafkaConsumerMetaData metadata = metadata("no-servers", "no-servers", field(null, null, null, null));
		// Without bootstrap.servers the consumer fails, and consume's finally still closes it.
		metadata.serverProperties = "";
		EngineExceptionI e = assertThrows(EngineExceptionI.class, () -> consume(metadata, new HashMap<>()));
		assertEquals(Messages.getString("KafkaConsumerImpl.0"), e.getMessage());
	}
}
