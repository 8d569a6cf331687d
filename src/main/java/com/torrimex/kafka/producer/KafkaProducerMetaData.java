package com.torrimex.kafka.producer;

/**
 * What the producer needs: the topic, and the server and producer properties (properties text)
 */
public class KafkaProducerMetaData {
	public KafkaTopicMetaData topic;
	public String serverProperties;
	public String producerProperties;
}
