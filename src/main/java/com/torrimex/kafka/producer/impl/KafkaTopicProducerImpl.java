/*
 * Connects the invoker to the engine's object-handler lifecycle. init builds one invoker from the
 * metadata and registers JSON serializers for the key and value content paths. handleObject sends
 * each exchange through the invoker and counts it, and close releases the invoker's producer. init
 * must run before handleObject.
 */
package com.torrimex.kafka.producer.impl;

import com.indy.engine.common.tools.OutputStreamTransformer;
import com.indy.engine.common.tools.impl.JavaObjectHandler;
import com.indy.engine.common.tools.impl.JavaRealObjectHandler;
import com.torrimex.kafka.producer.KafkaProducerMetaData;
import com.torrimex.kafka.producer.KafkaTopicExchange;

import java.util.HashMap;
import java.util.Map;

/**
 * implementation of the Kafka producer.
 */
public class KafkaTopicProducerImpl implements JavaRealObjectHandler<KafkaTopicExchange, KafkaProducerMetaData> {

	/**
	 * Created once in init and shared by every handleObject call until close.
	 */
	private KafkaTopicInvokerImpl topicInvoker;
	@Override
	public void init(KafkaProducerMetaData metadata, JavaObjectHandler.InitHandler handler) throws Exception {
		topicInvoker = new KafkaTopicInvokerImpl(metadata);
        // register the path to serializable content if needed:
        for (Map.Entry<String, String> ent : getContentPathSerializers(metadata).entrySet()) {
            handler.addProperty("addContentPathSerializer", ent.getKey(), ent.getValue());
        }
	}
	
    /**
     * Registers the json serializer at root/e/keyField and root/e/valueField only when that field
     * has a content type; if neither does, the map is empty and nothing is registered.
     */
    private Map<String, String> getContentPathSerializers(KafkaProducerMetaData metadata) {
        Map<String, String> contentPathSerializer = new HashMap<String, String>();
        
        final String contentPath = "root/e";
        if (metadata.topic.key != null && metadata.topic.key.contentType != null) {
            contentPathSerializer.put(contentPath + "/keyField", "json");
        }
        if (metadata.topic.value != null && metadata.topic.value.contentType != null) {
        	contentPathSerializer.put(contentPath + "/valueField", "json");
        }
        return contentPathSerializer;
	}


	@Override
	public void handleObject(KafkaTopicExchange record, KafkaProducerMetaData metadata, OutputStreamTransformer.StatisticHandler handler)throws Exception {
		topicInvoker.handleRequest(metadata, record);
		// The statistic is counted only after handleRequest returns, so a failed send is not
		// counted.
		handler.handle("KAFKA_PRODUCE", 1L);
	}

	public int batchSize() {
		return 1;
	}

	public void close() throws Exception {
		topicInvoker.close();
	}

}
