package io.confluent.kafka.serializers;

import io.confluent.kafka.schemaregistry.avro.AvroSchema;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DecoderFactory;
import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Deserializer;

/**
 * Small working replacement for Confluent's Avro deserializer (not served here): reads a 0 byte, the 4-byte schema
 * id and the Avro binary, with the schema the registry holds under that id.
 */
public class KafkaAvroDeserializer extends AbstractKafkaSchemaSerDe implements Deserializer<GenericRecord> {

	@Override
	public void configure(Map<String, ?> configs, boolean isKey) {
		configureClient(configs, isKey);
	}

	@Override
	public GenericRecord deserialize(String topic, byte[] data) {
		if (data == null) {
			return null;
		}
		ByteBuffer buffer = ByteBuffer.wrap(data);
		if (data.length < 5 || buffer.get() != MAGIC_BYTE) {
			throw new SerializationException("Unknown magic byte: not a schema id followed by Avro data");
		}
		try {
			Schema schema = ((AvroSchema) schemaRegistry.getSchemaById(buffer.getInt())).rawSchema();
			return new GenericDatumReader<GenericRecord>(schema)
					.read(null, DecoderFactory.get().binaryDecoder(data, 5, data.length - 5, null));
		} catch (IOException e) {
			throw new SerializationException("Error deserializing Avro data of topic " + topic, e);
		}
	}
}
