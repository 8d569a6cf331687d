/*
 * Tests the offset reset action against the shared broker. Each case fills topics with a known
 * layout and reads them with KafkaConsumerImpl so the group commits offsets. It then runs the
 * action with engine-style parameters and compares the offsets it publishes. Each consume and
 * reset call builds and closes its own consumer or action. Topic and group names differ per case
 * because the broker and its committed offsets last for the whole run.
 */
package com.drarara.xdi.component.kafka;

import static com.torrimex.kafka.TestKafka.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;
import com.torrimex.kafka.TestKafka;
import com.torrimex.kafka.consumer.KafkaConsumerExchange;
import com.torrimex.kafka.consumer.KafkaConsumerMetaData;
import com.torrimex.kafka.consumer.impl.KafkaConsumerImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class KafkaResetOffsetsActionCodeTest {

	/**
	 * A topic of two partitions, 3 records in partition 0 and 2 in partition 1
	 */
	static void fill(String topic) throws Exception {
		TestKafka.createTopic(topic, 2);
		for (int i = 0; i < 5; i++) {
			// Partitions are chosen explicitly: i = 0, 1, 2 go to partition 0 and i = 3, 4 go to
			// partition 1, so the end offsets are 3 and 2.
			TestKafka.send(topic, i < 3 ? 0 : 1, "k" + i, "v" + i);
		}
	}

	/**
	 * Reads the topic with the group as the engine does, and counts the messages
	 */
	static int consume(String group, String topic) throws Exception {
		KafkaConsumerMetaData metadata = new KafkaConsumerMetaData();
		metadata.groupName = group;
		metadata.topic = TestKafka.topic(topic, field(null, null, null, null));
		metadata.serverProperties = TestKafka.serverProperties();
		metadata.consumerProperties = "";
		metadata.pollTimeout = 3000L; // room for the group to join before the first poll ends
		KafkaConsumerImpl consumer = new KafkaConsumerImpl();
		int count = 0;
		try {
			consumer.init(metadata, (name, path, serializer) -> {
			});
			KafkaConsumerExchange exchange = new KafkaConsumerExchange();
			consumer.handleObject(exchange, metadata, TestKafka.statistics(new HashMap<>()));
			// handleObject only hands over the iterator; the count comes from draining it, which
			// gives 5 for a freshly filled topic.
			while (exchange.getTopics().hasNext()) {
				exchange.getTopics().next();
				count++;
			}
		} finally {
			consumer.close();
		}
		return count;
	}

	/**
	 * Runs the action as the engine does and gives its UPDATED_OFFSETS, sorted
	 */
	static String reset(String... parameters) throws Exception {
		KafkaResetOffsetsActionCode action = new KafkaResetOffsetsActionCode();
		action.setParameter(Constants.SERVER_PROPERTIES, "bootstrap.servers=" + TestKafka.bootstrapServers());
		// Parameters come as name, value pairs, so an odd count throws on parameters[i + 1].
		for (int i = 0; i < parameters.length; i += 2) {
			action.setParameter(parameters[i], parameters[i + 1]);
		}
		action.prepareSimpleExecuteCode();
		action.executeSimpleCode();
		Map<String, String> offsets = new TreeMap<>();
		String published = action.getPublishedVariable("UPDATED_OFFSETS");
		// The published text has the map form "{name=offset, ...}". The braces are cut off, and
		// the entries are split on ", " and then on "=". The TreeMap sorts them by partition name,
		// so the expected strings do not depend on the order the action used.
		for (String entry : published.substring(1, published.length() - 1).split(", ")) {
			offsets.put(entry.split("=")[0], entry.split("=")[1]);
		}
		return offsets.toString();
	}

	@Test
	void resetsAGroupToTheEarliestOffsets() throws Exception {
		fill("reset-job");
		// The first full read commits the end offsets, which gives the reset something to move
		// back from.
		assertEquals(5, consume("reset-job-group", "reset-job"));

		assertEquals("{reset-job-0=0, reset-job-1=0}",
				reset(Constants.CONSUMER_GROUP_NAME, "reset-job-group", Constants.TOPIC_NAME, "reset-job"));
		assertEquals(5, consume("reset-job-group", "reset-job"));
	}

	@Test
	void shiftsOrMovesToLatestTheTopicsAndPartitionsNamed() throws Exception {
		fill("reset-a");
		fill("reset-b");
		consume("reset-modes", "reset-a");
		consume("reset-modes", "reset-b");

		// Shifting by -2 from the committed end offsets gives 3 - 2 = 1 for partition 0 and 2 - 2
		// = 0 for partition 1, in both topics.
		assertEquals("{reset-a-0=1, reset-a-1=0, reset-b-0=1, reset-b-1=0}", reset(Constants.CONSUMER_GROUP_NAME, "reset-modes",
				Constants.TOPIC_NAME, "reset-a, reset-b", Constants.RESET_MODE, Constants.RESET_MODE_SHIFT_BY, Constants.SHIFT_BY, "-2"));
		// Only partition 1 of reset-a moves, to its end offset 2. Partition 0 stays at 1, so the
		// next read gets 3 - 1 = 2 records.
		assertEquals("{reset-a-1=2}", reset(Constants.CONSUMER_GROUP_NAME, "reset-modes", Constants.TOPIC_NAME, "reset-a",
				Constants.PARTITION_ID, "1", Constants.RESET_MODE, Constants.RESET_MODE_TO_LATEST));
		assertEquals(2, consume("reset-modes", "reset-a"));
		// no topic named: every topic of the group
		assertEquals("{reset-a-0=0, reset-a-1=0, reset-b-0=0, reset-b-1=0}", reset(Constants.CONSUMER_GROUP_NAME, "reset-modes"));
	}

	@Test
	void failsWithoutAGroup() {
		KafkaResetOffsetsActionCode action = new KafkaResetOffsetsActionCode();
		// The missing group is caught in prepareSimpleExecuteCode, so no server parameter is
		// needed.
		EngineExceptionI e = assertThrows(EngineExceptionI.class, action::prepareSimpleExecuteCode);
		assertEquals(Messages.getString("KafkaResetOffsetsAction.0"), e.getMessage());
	}
}
