/*
 * Tests KafkaTopicProducerImpl against the shared broker by sending records through it and reading
 * them back as raw bytes with TestKafka.read. The cases cover the metadata written back into the
 * exchange, JSON values given as adapters, Avro values given as XML events with and without a
 * schema registry, typed headers, and the errors raised by init and by sending. Each send goes to
 * its own topic, because send returns the topic's first record.
 */
package com.torrimex.kafka.producer.impl;

import static com.torrimex.kafka.TestKafka.field;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;
import com.indy.engine.core.IJsonUtils.Adapter;
import com.torrimex.kafka.TestKafka;
import com.torrimex.kafka.producer.KafkaProducerMetaData;
import com.torrimex.kafka.producer.KafkaTopicExchange;
import com.torrimex.kafka.producer.KafkaTopicMetaData;
import com.torrimex.kafka.producer.KafkaTopicMetaData.ContentType;
import com.torrimex.kafka.serialization.BigDecimalDeserializer;
import com.torrimex.kafka.serialization.BigDecimalSerializer;
import com.torrimex.kafka.serialization.BooleanDeserializer;
import com.torrimex.kafka.serialization.DateDeserializer;
import com.torrimex.kafka.serialization.DateSerializer;
import com.torrimex.kafka.serialization.TimeDeserializer;
import com.torrimex.kafka.serialization.TimeSerializer;
import com.torrimex.kafka.serialization.TimestampDeserializer;
import com.torrimex.kafka.serialization.TimestampSerializer;

import io.confluent.kafka.schemaregistry.avro.AvroSchema;
import io.confluent.kafka.schemaregistry.client.CachedSchemaRegistryClient;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DecoderFactory;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.serialization.BooleanSerializer;
import org.apache.kafka.common.serialization.Deserializer;
import org.junit.jupiter.api.Test;

class KafkaTopicProducerImplTest {

	/**
	 * With this serializer the producer builds the bytes itself. The cases below get compact JSON
	 * text and Avro binary from it, and the Avro gets the registry header only when the registry
	 * URL is set.
	 */
	static final String BYTES = "org.apache.kafka.common.serialization.ByteArraySerializer";
	static final String ORDER = "{\"type\":\"record\",\"name\":\"Order\",\"fields\":"
			+ "[{\"name\":\"id\",\"type\":\"int\"},{\"name\":\"item\",\"type\":\"string\"}]}";

	static KafkaProducerMetaData metadata(String topic, KafkaTopicMetaData.Field value, String serverProperties) {
		KafkaProducerMetaData metadata = new KafkaProducerMetaData();
		metadata.topic = TestKafka.topic(topic, value);
		metadata.serverProperties = serverProperties;
		metadata.producerProperties = "";
		return metadata;
	}

	/**
	 * Sends one record as the engine does, and gives the first record of the topic
	 */
	static ConsumerRecord<byte[], byte[]> send(KafkaProducerMetaData metadata, Object key, Object value,
			Map<String, Object> headers) throws Exception {
		TestKafka.produce(metadata, key, value, headers);
		// Only the first record is returned, so each call needs a topic that holds nothing else.
		return TestKafka.read(metadata.topic.topicName, 1).get(0);
	}

	@Test
	void sendsARecordAndWritesItsMetadataBack() throws Exception {
		KafkaProducerMetaData metadata = metadata("produce-job", field(ContentType.json, null, null, null), TestKafka.serverProperties());
		Map<String, String> contentPaths = new HashMap<>();
		Map<String, Long> statistics = new HashMap<>();
		KafkaTopicProducerImpl producer = new KafkaTopicProducerImpl();
		// The callback keys each registration by name and path, so the check below sees every
		// content-path serializer that init registers.
		producer.init(metadata, (name, path, serializer) -> contentPaths.put(name + " " + path, serializer));
		KafkaTopicExchange exchange = new KafkaTopicExchange();
		exchange.key = "k1";
		exchange.value = "v1";
		producer.handleObject(exchange, metadata, TestKafka.statistics(statistics));
		producer.close();

		// Only the JSON value registers a content path. The key's Field has no content type and
		// adds none.
		assertEquals(Map.of("addContentPathSerializer root/e/valueField", "json"), contentPaths);
		assertEquals(Map.of("KAFKA_PRODUCE", 1L), statistics);
		assertEquals("produce-job", exchange.topic);
		// The first record of a fresh topic has offset 0, and the timestamp written back matches
		// the one the broker stored.
		assertEquals(0L, exchange.offset);
		ConsumerRecord<byte[], byte[]> record = TestKafka.read("produce-job", 1).get(0);
		assertEquals("k1", new String(record.key()));
		assertEquals("v1", new String(record.value()));
		assertEquals(exchange.timestamp, record.timestamp());
	}

	@Test
	void jsonValuesLandAsJsonText() throws Exception {
		// The adapter returns the same spaced JSON text for any requested type.
		Adapter json = (type, context) -> "{ \"a\" : [1, 2] }";
		// Both the JSON serializer and the byte array serializer must produce this compact form
		// without whitespace.
		String expected = "{\"a\":[1,2]}";
		KafkaProducerMetaData metadata = metadata("json-text",
				field(ContentType.json, "io.confluent.kafka.serializers.KafkaJsonSerializer", null, null), TestKafka.serverProperties());
		assertEquals(expected, new String(send(metadata, null, json, null).value()));

		metadata = metadata("json-bytes", field(ContentType.json, BYTES, null, null), TestKafka.serverProperties());
		metadata.topic.key = field(ContentType.json, BYTES, null, null);
		ConsumerRecord<byte[], byte[]> record = send(metadata, json, json, null);
		assertEquals(expected, new String(record.value()));
		assertEquals(expected, new String(record.key()));
	}

	@Test
	void avroValuesGivenAsXmlLandAsAvro() throws Exception {
		Schema schema = new Schema.Parser().parse(ORDER);
		String xml = "<Order><id>7</id><item>pen</item></Order>";
		// There is no schema.registry.url here, so with BYTES the Avro is plain binary with no
		// header and is decoded from byte 0.
		String bootstrap = "bootstrap.servers=" + TestKafka.bootstrapServers();

		KafkaProducerMetaData plainMetadata = metadata("avro-plain", field(ContentType.avro, BYTES, null, ORDER), bootstrap);
		plainMetadata.topic.key = field(ContentType.avro, BYTES, null, ORDER);
		ConsumerRecord<byte[], byte[]> plain = send(plainMetadata, TestKafka.events(xml), TestKafka.events(xml), null);
		// GenericRecord.toString prints the fields in JSON-like form, which makes the comparison a
		// plain string check.
		assertEquals("{\"id\": 7, \"item\": \"pen\"}", decode(schema, plain.value(), 0).toString());
		assertEquals("{\"id\": 7, \"item\": \"pen\"}", decode(schema, plain.key(), 0).toString());

		byte[] registered = send(metadata("avro-registry", field(ContentType.avro, BYTES, null, ORDER), TestKafka.serverProperties()),
				null, TestKafka.events(xml), null).value();
		byte[] serialized = send(metadata("avro-serializer", field(ContentType.avro, "io.confluent.kafka.serializers.KafkaAvroSerializer", null, ORDER),
				TestKafka.serverProperties()), null, TestKafka.events(xml), null).value();
		try (CachedSchemaRegistryClient client = new CachedSchemaRegistryClient(TestKafka.registryUrl(), 10)) {
			for (String topic : new String[] { "avro-registry", "avro-serializer" }) {
				byte[] value = topic.equals("avro-registry") ? registered : serialized;
				// Both registry-style values use the same layout. Byte 0 is zero, bytes 1 to 4
				// hold the schema id (ByteBuffer reads big-endian by default), and the Avro binary
				// starts at byte 5.
				assertEquals(0, value[0]);
				// getId returns the id already registered under topic-value for this schema, so
				// the match shows that each send registered ORDER under its topic.
				assertEquals(client.getId(topic + "-value", new AvroSchema(schema)), ByteBuffer.wrap(value, 1, 4).getInt());
				assertEquals("{\"id\": 7, \"item\": \"pen\"}", decode(schema, value, 5).toString());
			}
		}
	}

	static GenericRecord decode(Schema schema, byte[] data, int offset) throws Exception {
		// The reader schema is the writer schema, so decoding needs no schema resolution. The
		// offset skips any header.
		return new GenericDatumReader<GenericRecord>(schema).read(null, DecoderFactory.get().binaryDecoder(data, offset, data.length - offset, null));
	}

	@Test
	void typedHeadersAreReadBackWithTheProjectsDeserializers() throws Exception {
		KafkaProducerMetaData metadata = metadata("typed-headers", field(null, null, null, null), TestKafka.serverProperties());
		// Each header name gets its own Field. The flag pairs Kafka's BooleanSerializer with the
		// project's BooleanDeserializer.
		metadata.topic.headers = Map.of(
				"date", field(null, DateSerializer.class.getName(), DateDeserializer.class.getName(), null),
				"time", field(null, TimeSerializer.class.getName(), TimeDeserializer.class.getName(), null),
				"timestamp", field(null, TimestampSerializer.class.getName(), TimestampDeserializer.class.getName(), null),
				"amount", field(null, BigDecimalSerializer.class.getName(), BigDecimalDeserializer.class.getName(), null),
				"flag", field(null, BooleanSerializer.class.getName(), BooleanDeserializer.class.getName(), null));
		// Map.of rejects null values, which is why the null case below builds a HashMap.
		Map<String, Object> headers = Map.of("date", Date.valueOf("2026-12-10"), "time", Time.valueOf("10:15:30"),
				"timestamp", Timestamp.valueOf("2026-12-10 10:15:30.125"), "amount", new BigDecimal("12.50"), "flag", true);

		ConsumerRecord<byte[], byte[]> record = send(metadata, "k", "v", headers);

		Map<String, Object> read = new HashMap<>();
		record.headers().forEach(header -> {
			try {
				// Each deserializer is created by reflection from the class named in the same
				// metadata, using its no-argument constructor.
				Deserializer<?> deserializer = (Deserializer<?>) Class.forName(metadata.topic.headers.get(header.key()).deserializer)
						.getDeclaredConstructor().newInstance();
				read.put(header.key(), deserializer.deserialize("typed-headers", header.value()));
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
		// The map comparison also checks BigDecimal scale, because 12.50 equals only a BigDecimal
		// with scale 2.
		assertEquals(headers, read);

		Map<String, Object> noAmount = new HashMap<>();
		noAmount.put("amount", null);
		// The metadata is reused under a new topic name, because send reads the topic's first
		// record.
		metadata.topic.topicName = "null-header";
		// A null header value is still sent as a header, since lastHeader finds it, and the
		// project's deserializer turns its bytes back into null.
		assertNull(new BigDecimalDeserializer().deserialize("null-header", send(metadata, "k", "v", noAmount).headers().lastHeader("amount").value()));
	}

	@Test
	void failsWithoutBootstrapServersOrAvroSchema() throws Exception {
		KafkaTopicProducerImpl producer = new KafkaTopicProducerImpl();
		// init checks for bootstrap.servers itself and fails before any record is handled.
		EngineExceptionI noServers = assertThrows(EngineExceptionI.class,
				() -> producer.init(metadata("no-servers", field(null, null, null, null), ""), (name, path, serializer) -> {
				}));
		assertEquals(Messages.getString("KafkaTopicInvokerImpl.0"), noServers.getMessage());

		KafkaProducerMetaData metadata = metadata("avro-no-schema", field(ContentType.avro, BYTES, null, null), TestKafka.serverProperties());
		// The missing schema is only noticed while sending, after init succeeds. Only the message
		// is compared, so any exception type passes.
		Exception noSchema = assertThrows(Exception.class, () -> send(metadata, null, TestKafka.events("<Order><id>7</id></Order>"), null));
		assertEquals(Messages.getString("KafkaTopicInvokerImpl.1"), noSchema.getMessage());
	}
}
