package com.torrimex.kafka.producer;

import java.util.Map;

/**
 * Describes one Kafka topic: its name, and how its key, value and headers are (de)serialized
 */
public class KafkaTopicMetaData {

	public enum ContentType {
		avro, json
	}

	/**
	 * How one part of a record (key, value or a header) is written and read
	 */
	public static class Field {
		public ContentType contentType;
		public String serializer;
		public String deserializer;
		public String schema;
	}

	public String topicName;
	public Field key;
	public Field value;
	public Map<String, Field> headers;
}
