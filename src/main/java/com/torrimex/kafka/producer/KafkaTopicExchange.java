package com.torrimex.kafka.producer;

import java.util.Map;

/**
 * One record to send; the record metadata is written back after the send
 */
public class KafkaTopicExchange {
	public Object key;
	public Object value;
	public Map<String, Object> headers;

	public long offset;
	public int partition;
	public String topic;
	public long timestamp;
}
