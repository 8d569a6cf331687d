package com.torrimex.kafka.consumer;

import com.torrimex.kafka.producer.KafkaTopicMetaData;

/**
 * What the consumer needs: the group, the topic to read, the topic for records that can't be read, and when to stop
 */
public class KafkaConsumerMetaData {
	public String groupName;
	public KafkaTopicMetaData topic;
	public KafkaTopicMetaData errorTopic;
	public String techHeaderPrefix;
	public boolean techHeaderAsString;
	public String serverProperties;
	public String consumerProperties;
	public Long readTimeout;
	public Long readMaxPollCalls;
	public Long pollTimeout;
}
