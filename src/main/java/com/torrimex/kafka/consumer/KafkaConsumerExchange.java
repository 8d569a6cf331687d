package com.torrimex.kafka.consumer;

import java.util.Iterator;
import java.util.Map;

/**
 * Hands the messages read to the engine, as an iterator
 */
public class KafkaConsumerExchange {

	/**
	 * One message read from a topic
	 */
	public static class Message {
		public long offset;
		public int partition;
		public String topic;
		public String group;
		public long timestamp;
		public Object key;
		public Object value;
		public String keyErrorMessage;
		public String valueErrorMessage;
		public Map<String, Object> headers;
	}

	private Iterator<Message> topics;

	public Iterator<Message> getTopics() {
		return topics;
	}

	public void setTopics(Iterator<Message> topics) {
		this.topics = topics;
	}
}
