/*
 * Runs the Kafka producer, consumer and offset-reset components from the command line the way the
 * engine would, and chooses among them by the first argument. For produce and consume, Jackson
 * reads the metadata JSON, and the component is initialised, driven through handleObject and then
 * closed. Every count it reports goes into one sorted map, which is printed at the end; reset
 * returns before that print. engineValue and headerValue turn input text into the objects the
 * producer is handed, and text turns values the consumer read back into printable text.
 */
package com.torrimex.kafka.example;

import com.drarara.xdi.component.kafka.KafkaResetOffsetsActionCode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.indy.engine.common.tools.OutputStreamTransformer.StatisticHandler;
import com.indy.engine.core.IJsonUtils.Adapter;
import com.torrimex.kafka.consumer.KafkaConsumerExchange;
import com.torrimex.kafka.consumer.KafkaConsumerMetaData;
import com.torrimex.kafka.consumer.impl.KafkaConsumerImpl;
import com.torrimex.kafka.producer.KafkaProducerMetaData;
import com.torrimex.kafka.producer.KafkaTopicExchange;
import com.torrimex.kafka.producer.KafkaTopicMetaData;
import com.torrimex.kafka.producer.impl.KafkaTopicProducerImpl;
import com.torrimex.kafka.producer.impl.XMLEventAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.events.XMLEvent;

import org.apache.kafka.common.serialization.Serializer;

/**
 * Plays the xDI engine's part for the three Kafka components, on the user's input:
 * <ul>
 * <li>produce METADATA.json: a KafkaProducerMetaData; records from standard input, one a line:
 * key TAB value, then TAB header=value for each header (a line without a tab is a value with no key)</li>
 * <li>consume METADATA.json: a KafkaConsumerMetaData; prints each message read</li>
 * <li>reset NAME=VALUE ...: runs KafkaResetOffsetsActionCode with these parameters</li>
 * </ul>
 */
public class KafkaExample {

	public static void main(String[] args) throws Exception {
		Map<String, Long> statistics = new TreeMap<>();
		// merge adds each reported count to any earlier one under the same name, so ("sent", 1)
		// reported twice prints as sent=2, and the TreeMap prints the names in sorted order.
		StatisticHandler statisticHandler = (name, count) -> statistics.merge(name, count, Long::sum);
		ObjectMapper mapper = new ObjectMapper();
		// With no arguments, "" reaches the usage message and exit code 2 instead of an index
		// error; a missing args[1] for produce or consume still throws.
		switch (args.length == 0 ? "" : args[0]) {
		case "produce":
			produce(mapper.readValue(new File(args[1]), KafkaProducerMetaData.class), statisticHandler);
			break;
		case "consume":
			consume(mapper.readValue(new File(args[1]), KafkaConsumerMetaData.class), statisticHandler);
			break;
		case "reset":
			reset(args);
			// Returns rather than breaks, because reset never uses the statistics handler and
			// prints its own result.
			return;
		default:
			System.err.println("usage: produce METADATA.json < RECORDS | consume METADATA.json | reset NAME=VALUE ...");
			System.exit(2);
		}
		System.out.println("statistics: " + statistics);
	}

	static void produce(KafkaProducerMetaData metadata, StatisticHandler statisticHandler) throws Exception {
		Map<String, String> contentPathSerializers = new TreeMap<>();
		KafkaTopicProducerImpl producer = new KafkaTopicProducerImpl();
		// The callback keys each entry as "name key", so a second call with the same pair replaces
		// the first value; the map is printed after the producer is closed.
		producer.init(metadata, (name, key, value) -> contentPathSerializers.put(name + " " + key, value));
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			for (String line; (line = in.readLine()) != null;) {
				if (line.isEmpty()) {
					continue;
				}
				// "k\tv\th=1" gives ["k", "v", "h=1"]; split drops trailing empty strings, so
				// "k\t" becomes ["k"] and is sent as value "k" with no key.
				String[] parts = line.split("\t");
				KafkaTopicExchange exchange = new KafkaTopicExchange();
				exchange.key = parts.length > 1 ? engineValue(parts[0], metadata.topic.key) : null;
				// The value is the second part when a key is present, else the only part.
				exchange.value = engineValue(parts[parts.length > 1 ? 1 : 0], metadata.topic.value);
				for (int i = 2; i < parts.length; i++) {
					// headers stays null for a line that has no header parts.
					if (exchange.headers == null) {
						exchange.headers = new HashMap<>();
					}
					// The name runs up to the first '=', so "a=b=c" gives header a with value
					// "b=c"; a part without '=' throws, and a name not declared in
					// metadata.topic.headers makes the serializer lookup fail with a
					// NullPointerException.
					String name = parts[i].substring(0, parts[i].indexOf('='));
					exchange.headers.put(name, headerValue(parts[i].substring(name.length() + 1), metadata.topic.headers.get(name).serializer));
				}
				producer.handleObject(exchange, metadata, statisticHandler);
				// partition, offset and the topic name are only known after handleObject has
				// written them back into the exchange.
				System.out.println("sent: topic=" + exchange.topic + " partition=" + exchange.partition + " offset=" + exchange.offset);
			}
		} finally {
			// Closes the producer even when a line fails partway through the input.
			producer.close();
		}
		System.out.println("content path serializers: " + contentPathSerializers);
	}

	/**
	 * The value as the engine hands it over: JSON text behind an adapter, XML events for Avro, else the string
	 */
	public static Object engineValue(String text, KafkaTopicMetaData.Field field) throws Exception {
		// The JSON text is not parsed here; the adapter returns it unchanged for any requested
		// type or context. A null field falls through to the plain string.
		if (field != null && field.contentType == KafkaTopicMetaData.ContentType.json) {
			return (Adapter) (type, context) -> text;
		}
		if (field != null && field.contentType == KafkaTopicMetaData.ContentType.avro) {
			XMLEventAdapter adapter = new XMLEventAdapter();
			// Every event the reader yields, including the document start and end, is kept in
			// order; XML that is not well formed throws an XMLStreamException.
			XMLEventReader reader = XMLInputFactory.newInstance().createXMLEventReader(new StringReader(text));
			while (reader.hasNext()) {
				adapter.add(reader.nextEvent());
			}
			return adapter;
		}
		return text;
	}

	/**
	 * A header's text as the type its serializer takes, made by that type's valueOf(String) or (String) constructor
	 */
	static Object headerValue(String text, String serializerClass) throws Exception {
		// Only interfaces the serializer class implements directly are searched, not its
		// superclasses; when none is Serializer<T>, the header stays a String. An unknown class
		// name throws ClassNotFoundException.
		for (Type type : Class.forName(serializerClass).getGenericInterfaces()) {
			if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == Serializer.class) {
				// A type argument that is itself generic, such as List<String>, is not a Class, so
				// this cast would fail.
				Class<?> valueType = (Class<?>) ((ParameterizedType) type).getActualTypeArguments()[0];
				try {
					// valueOf is called as a static method, so Serializer<Integer> and "42" give
					// Integer 42. String has no valueOf(String), so a String serializer takes the
					// constructor branch and yields a new String of the text.
					return valueType.getMethod("valueOf", String.class).invoke(null, text);
				} catch (NoSuchMethodException e) {
					return valueType.getConstructor(String.class).newInstance(text);
				}
			}
		}
		return text;
	}

	static void consume(KafkaConsumerMetaData metadata, StatisticHandler statisticHandler) throws Exception {
		KafkaConsumerImpl consumer = new KafkaConsumerImpl();
		// Configuration entries from the consumer are ignored.
		consumer.init(metadata, (name, key, value) -> {
		});
		try {
			KafkaConsumerExchange exchange = new KafkaConsumerExchange();
			// A single handleObject call fills the exchange, and the loop below only walks the
			// iterator it leaves there.
			consumer.handleObject(exchange, metadata, statisticHandler);
			for (Iterator<KafkaConsumerExchange.Message> messages = exchange.getTopics(); messages.hasNext();) {
				KafkaConsumerExchange.Message message = messages.next();
				// The key and value error messages are appended only when they are set.
				System.out.println("read: topic=" + message.topic + " partition=" + message.partition + " offset=" + message.offset
						+ " timestamp=" + message.timestamp + " key=" + text(message.key) + " value=" + text(message.value)
						+ " headers=" + message.headers
						+ (message.keyErrorMessage == null ? "" : " keyErrorMessage=" + message.keyErrorMessage)
						+ (message.valueErrorMessage == null ? "" : " valueErrorMessage=" + message.valueErrorMessage));
			}
		} finally {
			consumer.close();
		}
	}

	/**
	 * A value read: the XML of its events for Avro, else its string
	 */
	public static String text(Object value) throws Exception {
		// Every value other than an XMLEventAdapter, null included, prints through String.valueOf,
		// so null prints as "null".
		if (!(value instanceof XMLEventAdapter)) {
			return String.valueOf(value);
		}
		StringWriter text = new StringWriter();
		XMLEventWriter writer = XMLOutputFactory.newInstance().createXMLEventWriter(text);
		// adapt ignores both of its arguments and returns the adapter's list of events.
		for (Object event : (Collection<?>) ((XMLEventAdapter) value).adapt(Collection.class, null)) {
			writer.add((XMLEvent) event);
		}
		// Closing flushes the writer, so the StringWriter holds the whole XML before it is read.
		writer.close();
		return text.toString();
	}

	static void reset(String[] args) throws Exception {
		KafkaResetOffsetsActionCode action = new KafkaResetOffsetsActionCode();
		for (int i = 1; i < args.length; i++) {
			// Splits each argument at its first '=' in the same way as header parts; an argument
			// without '=' throws.
			String name = args[i].substring(0, args[i].indexOf('='));
			action.setParameter(name, args[i].substring(name.length() + 1));
		}
		// The parameters are set first, then the code is prepared and executed, and
		// UPDATED_OFFSETS is read from the published variables only after execution.
		action.prepareSimpleExecuteCode();
		action.executeSimpleCode();
		System.out.println("UPDATED_OFFSETS=" + action.getPublishedVariable("UPDATED_OFFSETS"));
	}
}
