package io.confluent.kafka.serializers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Serializer;

/**
 * Small working replacement for Confluent's JSON serializer (not served here): writes an object as JSON with Jackson.
 */
public class KafkaJsonSerializer implements Serializer<Object> {

	private final ObjectMapper mapper = new ObjectMapper();

	@Override
	public byte[] serialize(String topic, Object data) {
		if (data == null) {
			return null;
		}
		try {
			return mapper.writeValueAsBytes(data);
		} catch (JsonProcessingException e) {
			throw new SerializationException("Error serializing JSON of topic " + topic, e);
		}
	}
}
