/*
 * Unlike Confluent's serializer, which takes any Avro value and honours auto.register.schemas,
 * this stub takes only GenericRecord and registers the record's schema on every call.
 */
package io.confluent.kafka.serializers;

import io.confluent.kafka.schemaregistry.avro.AvroSchema;
import io.confluent.kafka.schemaregistry.client.CachedSchemaRegistryClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;
import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Serializer;

/**
 * Small working replacement for Confluent's Avro serializer (not served here): registers the record's schema under
 * the topic's subject and writes a 0 byte, the 4-byte schema id and the Avro binary.
 */
public class KafkaAvroSerializer extends AbstractKafkaSchemaSerDe implements Serializer<GenericRecord> {

	@Override
	public void configure(Map<String, ?> configs, boolean isKey) {
		configureClient(configs, isKey);
	}

	@Override
	public byte[] serialize(String topic, GenericRecord record) {
		if (record == null) {
			return null;
		}
		try {
			int id = ((CachedSchemaRegistryClient) schemaRegistry)
					.registerWithResponse(getSubjectName(topic), new AvroSchema(record.getSchema()), false).getId();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(MAGIC_BYTE);
			out.write(ByteBuffer.allocate(4).putInt(id).array());
			BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(out, null);
			new GenericDatumWriter<GenericRecord>(record.getSchema()).write(record, encoder);
			encoder.flush();
			return out.toByteArray();
		} catch (IOException e) {
			throw new SerializationException("Error serializing Avro record of topic " + topic, e);
		}
	}
}
