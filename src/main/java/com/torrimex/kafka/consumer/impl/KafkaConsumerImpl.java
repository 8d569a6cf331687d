/*
 * Reads records from one Kafka topic and exposes them to the exchange as a lazily polled iterator
 * of message objects. init builds the consumer properties from the server and consumer property
 * text after secret resolution, forces the group id, earliest offset reset and manual commit,
 * loads the key and value schemas and header deserializers, and checks that the cluster answers.
 * handleObject then wraps the key and value deserializers, creates and subscribes the consumer and
 * gives a ConsumeIterator to the exchange. That iterator polls on demand, converts each record,
 * counts statistics, commits offsets synchronously once exhausted, and sends records whose key or
 * value failed to deserialize to an optional error topic. init must run before handleObject, and
 * close restores the context class loader that init saved.
 */
package com.torrimex.kafka.consumer.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.indy.engine.action.common.SecretValueImpl;
import com.indy.engine.common.tools.OutputStreamTransformer;
import com.indy.engine.common.tools.impl.JavaObjectHandler;
import com.indy.engine.common.tools.impl.JavaRealObjectHandler;
import com.indy.engine.core.UtilsService;
import com.indy.runtime.json.IDeferedSerialization;
import com.indy.runtime.json.IIterativeValue;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;
import com.torrimex.avro.reader.AvroToHierarchyEventReader;
import com.torrimex.avro.reader.visitor.AvroXMLConverter;
import com.torrimex.kafka.consumer.KafkaConsumerExchange;
import com.torrimex.kafka.consumer.KafkaConsumerMetaData;
import com.torrimex.kafka.producer.KafkaTopicMetaData;
import com.torrimex.kafka.producer.impl.KafkaTopicInvokerImpl;
import com.torrimex.kafka.producer.impl.XMLEventAdapter;
import com.torrimex.kafka.tools.ContextClassLoaderExecutor;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.serializers.AbstractKafkaSchemaSerDe;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import javax.xml.stream.XMLEventReader;

import org.apache.avro.generic.GenericRecord;
import org.apache.commons.collections.map.HashedMap;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.IntegerSerializer;
import org.apache.kafka.common.serialization.LongSerializer;

/**
 * Holds the state shared by init, handleObject, the iterator and close, so one instance serves one
 * subscription at a time.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class KafkaConsumerImpl implements JavaRealObjectHandler<KafkaConsumerExchange, KafkaConsumerMetaData> {
    // Consumer configuration built in init and read again by each DeserializerHandler and by the
    // admin connectivity check.
    private Properties props;
    // Created in handleObject and set back to null by close, so a second close skips it.
    private KafkaConsumer consumer;
    // Created lazily on the first failed record when an error topic is configured.
    private KafkaProducer errorHandlerProducer;
    private DeserializerHandler valueHandler;
    private DeserializerHandler keyHandler;
    // Copy of the consumer properties plus byte-array serializers, so failed records are re-sent
    // with their original bytes.
    private Properties errorHandlerProps;
    // Expected schemas from the topic metadata; DeserializerHandler resolves them against the
    // registry to get the reference schema id.
    private ParsedSchema keySchema;
    private ObjectMapper mapper;
    private ParsedSchema valueSchema;
    // Total read budget in milliseconds, measured from the first hasNext call; -1 means no budget.
    long readTimeout;
    // Maximum number of poll calls over the whole iteration; -1 means no cap.
    long readMaxPollCalls;
    // Lower bound for each poll wait, 1000 ms when the metadata gives none.
    long pollTimeout;
    // Keyed by header name; headers of a record with no entry here are left out of the message.
    Map<String, Deserializer> headerDeserializers = new HashedMap();
    // Context class loader saved in init and put back in close.
    ClassLoader originClassLoader;

    /**
     * Raw messages iterator (count, startTime, ...)
     */
    class ConsumeIterator implements Iterator<KafkaConsumerExchange.Message>, Closeable, IIterativeValue, IDeferedSerialization {
        /**
         * Iterator over the current poll batch; null means the next hasNext must poll.
         */
        Iterator<ConsumerRecord> wrapped;
        /**
         * Zero until the first hasNext call, which starts the clock for readTimeout.
         */
        long startMillis = 0;
        /**
         * Once set, hasNext stops polling after the current batch is drained.
         */
        boolean lastPoll;
        /**
         * Number of poll calls made so far, compared against readMaxPollCalls and never reset.
         */
        long count = 0;
        /**
         * Once true, hasNext keeps returning false and next returns null, so the commit runs only
         * at that transition.
         */
        boolean end;
        OutputStreamTransformer.StatisticHandler sh;
        KafkaConsumerMetaData metadata;

        public ConsumeIterator(OutputStreamTransformer.StatisticHandler sh, KafkaConsumerMetaData metadata) {
            this.sh = sh;
            this.metadata = metadata;
        }

        @Override
        public KafkaConsumerExchange.Message next() {
            if (end) return null;
            if (wrapped == null) {
                if (!hasNext()) return null;
            }
            try {
                boolean error = false;
                ConsumerRecord record = wrapped.next();
                KafkaConsumerExchange.Message message = new KafkaConsumerExchange.Message();
                message.offset = record.offset();
                message.partition = record.partition();
                message.topic = record.topic();
                message.group = metadata.groupName;
                message.timestamp = record.timestamp();
                // With neither a budget nor a cap, a record stamped after iteration began marks
                // the current batch as the last one, so the iterator stops rather than follow new
                // arrivals; for example startMillis 1000 and timestamp 1005 set lastPoll.
                if (readTimeout == -1 && readMaxPollCalls == -1 && message.timestamp > startMillis)
                    lastPoll = true;
                // Keys and values arrive as DesObject because the consumer uses
                // DeserializerHandler, which reports failures inside the object instead of
                // throwing from poll.
                DeserializerHandler.DesObject value = (DeserializerHandler.DesObject) record.value();
                if (value != null) {
                    if (value.getException() != null) {
                        error = true;
                        message.valueErrorMessage = value.getException().getMessage();
                    } else {
                        message.value = getValue(value.getValue(), metadata.topic.value.contentType);
                    }
                }
                DeserializerHandler.DesObject key = (DeserializerHandler.DesObject) record.key();
                if (key != null) {
                    if (key.getException() != null) {
                        error = true;
                        message.keyErrorMessage = key.getException().getMessage();
                    } else {
                        message.key = getValue(key.getValue(), metadata.topic.key.contentType);
                    }
                }
                // The headers map is created only when a configured header is found, so it stays
                // null otherwise.
                if (record.headers() != null) {
                    for (Iterator<Header> it = record.headers().iterator(); it.hasNext(); ) {
                        Header header = it.next();
                        Deserializer deser = headerDeserializers.get(header.key());
                        if(deser != null) {
                            if (message.headers == null) message.headers = new HashedMap();
                            message.headers.put(header.key(), deser.deserialize(record.topic(), header.value()));
                        }
                    }
                }
                // A failed record is still returned with its error messages, after it has been
                // forwarded to the error topic.
                if (error) {
                    handleDeserializationError(record, key, value, metadata);
                    sh.handle("KAFKA_CONSUME_ERROR", 1L);
                } else {
                    sh.handle("KAFKA_CONSUME", 1L);
                }
                return message;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

        }

        /**
         * Wrapper from kafka-consumer poll
         */
        private Iterator<ConsumerRecord> nextPoll() {
            Iterator<ConsumerRecord> ret = null;
            boolean stop = false;
            while (!stop) {

                if (readMaxPollCalls > -1) {
                    if (readMaxPollCalls >= 0 && count >= readMaxPollCalls) {
                        stop = true;
                        // ret is always null here, since the loop only repeats after an empty
                        // poll.
                        return ret;
                    }
                }
                long nextTimeout = 0;
                if (readTimeout > -1) {
                    // Remaining budget; for example readTimeout 5000 with 4200 ms elapsed gives
                    // 800, and with 6000 ms elapsed gives -1000, which ends the loop.
                    nextTimeout = readTimeout - (System.currentTimeMillis() - startMillis);
                } else {
                    nextTimeout = pollTimeout;
                }
                if (nextTimeout < 0) {
                    stop = true;
                    break;
                }
                // Each poll waits at least pollTimeout, so the 800 ms left in the example above
                // becomes 1000 and the budget can be overrun by up to one poll.
                if (nextTimeout < pollTimeout) {
                    nextTimeout = pollTimeout;
                }
                sh.handle("KAFKA_POLL", 1L);
                ConsumerRecords records = consumer.poll(Duration.ofMillis(nextTimeout));
                ret = records.iterator();
                if (ret.hasNext()) {
                    stop = true;
                } else {
                    ret = null;
                    // Without any limit a single empty poll ends the iteration; with a limit,
                    // empty polls repeat until the limit is hit.
                    if (readMaxPollCalls == -1L && readTimeout == -1L) {
                        stop = true;
                    } else {
                        stop = false;
                    }
                }
                // Every poll counts, including ones that returned records; with a cap of 2 and two
                // full batches, the third call stops immediately.
                count++;
            }
            return ret;
        }

        @Override
        public boolean hasNext() {
            if (startMillis == 0) startMillis = System.currentTimeMillis();
            if (end) return false;
            if (wrapped == null || !wrapped.hasNext()) {
                wrapped = null;
                if (!lastPoll) {

                    wrapped = nextPoll();
                }
            }
            if (wrapped != null) return true;
            end = true;
            consumer.commitSync();
            sh.handle("KAFKA_CONSUME", 0L);
            wrapped = null;
            return false;
        }

        @Override
        public void close() throws IOException {
            try {
                KafkaConsumerImpl.this.close();
            } catch (Exception e) {
                throw new IOException(e);
            }

        }
    }

    public KafkaConsumerImpl() {
        super();
        // Resolves secret references in the property text through the secret service before init
        // parses it; any failure becomes an IllegalArgumentException.
        resolveExtValue = text -> {

            try {
                return new SecretValueImpl(text, UtilsService.getSecretService()::decryptString, UtilsService.getSecretService()::encryptString).resolveStringSecretValue();
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        };

        // Used in init to parse the key and value schemas from the topic metadata.
        mapper = new ObjectMapper();
    }


    public int batchSize() {

        return 1;
    }

    // Does nothing unless an error topic is configured. Otherwise it sends the original key and
    // value bytes, with error, origin and original headers, and blocks on the send so it completes
    // before the next message is handled.
    private void handleDeserializationError(ConsumerRecord record, DeserializerHandler.DesObject key, DeserializerHandler.DesObject value, KafkaConsumerMetaData metadata) throws InterruptedException, ExecutionException {
        String headerPrefix = metadata.techHeaderPrefix;
        // For example a record at offset 42 gets the header xdiOriginalOffset when no prefix is
        // configured.
        if (headerPrefix == null) headerPrefix = "xdi";
        if (metadata.errorTopic != null) {
            if (errorHandlerProducer == null) {
                // The producer is created under this class's class loader, because init cleared
                // the thread's context loader.
                Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
                errorHandlerProducer = new KafkaProducer(errorHandlerProps);
            }
            List<Header> list = new ArrayList<>();
            if (value != null) {
                if (value.getException() != null) {
                    list.add(new StringHeader(headerPrefix + "ValueErrorMessage", value.getException().getMessage()));
                }
            }
            if (key != null) {
                if (key.getException() != null) {
                    list.add(new StringHeader(headerPrefix + "KeyErrorMessage", key.getException().getMessage()));
                }
            }
            if (metadata.techHeaderAsString) {
                list.add(new StringHeader(headerPrefix + "OriginalOffset", String.valueOf(record.offset())));
                list.add(new StringHeader(headerPrefix + "OriginalPartition", String.valueOf(record.partition())));
            } else {
                // Binary form: the offset is written as 8 bytes and the partition as 4 bytes by
                // the Kafka long and integer serializers.
                list.add(new StringHeader(headerPrefix + "OriginalOffset", record.offset()));
                list.add(new StringHeader(headerPrefix + "OriginalPartition", record.partition()));
            }
            list.add(new StringHeader(headerPrefix + "OriginalTopic", record.topic()));
            // The record's own headers follow the added ones, keeping everything it arrived with.
            for (Header h : record.headers()) {
                list.add(h);
            }
            // A null partition lets the producer pick the partition.
            ProducerRecord errorRecord = new ProducerRecord(metadata.errorTopic.topicName, null, key != null ? key.getData() : null, value != null ? value.getData() : null, list);
            errorHandlerProducer.send(errorRecord).get();
        }
    }

    // Header holding any byte value; its constructors encode strings as UTF-8 and numbers with the
    // Kafka serializers.
    class StringHeader implements Header {
        String key;

        public StringHeader(String key, byte[] value) {
            this.key = key;
            this.value = value;
        }

        public StringHeader(String key, String text) {
            this.key = key;

            try {
                this.value = text.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }

        }

        /**
         * Field initializers run before any constructor body, so these serializers exist when the
         * Long and Integer constructors use them.
         */
        LongSerializer longSerializer = new LongSerializer();
        IntegerSerializer integerSerializer = new IntegerSerializer();
        byte[] value;

        public StringHeader(String key, Long longValue) {
            this.key = key;
            this.value = longSerializer.serialize(key, longValue);

        }

        public StringHeader(String key, Integer intValue) {
            this.key = key;
            this.value = integerSerializer.serialize(key, intValue);

        }

        @Override
        public String key() {

            return key;
        }

        @Override
        public byte[] value() {

            return value;
        }
    }

    // Avro records are visited into XML events collected in an adapter; JSON maps and lists are
    // wrapped under "root" and other JSON values under "e", so a string "abc" becomes {"e":
    // "abc"}; other content types pass through unchanged.
    private Object getValue(Object value, KafkaTopicMetaData.ContentType contentType) throws Exception {

        if (value == null) return value;
        if (contentType == KafkaTopicMetaData.ContentType.avro) {
            XMLEventAdapter adapter = new XMLEventAdapter();
            AvroToHierarchyEventReader avroReader = new AvroToHierarchyEventReader();
            avroReader.visitRecord((GenericRecord) value);

            XMLEventReader reader = avroReader.createXMLEventReader(AvroXMLConverter.INSTANCE);
            while (reader.hasNext()) {
                adapter.add(reader.nextEvent());
            }

            return adapter;
        } else if (contentType == KafkaTopicMetaData.ContentType.json) {
            Map<String, Object> map = new HashMap();
            if (value instanceof Map || value instanceof ArrayList)
                map.put("root", value);
            else
                map.put("e", value);
            return map;
        } else {

            return value;
        }
    }

    @Override
    public void handleObject(KafkaConsumerExchange exchange, KafkaConsumerMetaData metadata, OutputStreamTransformer.StatisticHandler sh) throws Exception {
        valueHandler = new DeserializerHandler(props, ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, metadata.topic.topicName, valueSchema, false);
        keyHandler = new DeserializerHandler(props, ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, metadata.topic.topicName, keySchema, true);
        new ContextClassLoaderExecutor<Void>() {
            @Override
            public Void doExecute() throws Exception {
                // Sets this class's loader so the Kafka client can load its plugin classes while
                // the consumer is constructed.
                Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
                consumer = new KafkaConsumer(props, keyHandler, valueHandler);
                return null;
            }
        }.execute(this.getClass().getClassLoader());
        consumer.subscribe(Arrays.asList(metadata.topic.topicName));
        exchange.setTopics(createMessageIterator(metadata, sh));
    }

    Iterator<KafkaConsumerExchange.Message> createMessageIterator(KafkaConsumerMetaData metadata, OutputStreamTransformer.StatisticHandler sh) {
        return new ConsumeIterator(sh, metadata);
    }

    // Wraps the configured deserializer so that deserialize never throws. For schema-registry
    // deserializers it reads their registry client by reflection and resolves the expected schema
    // to a registered id, which incoming records are checked against.
    class DeserializerHandler implements Deserializer {
        Deserializer wrapped;
        ParsedSchema schema;
        int version;
        String subject;
        private int schemaId;
        SchemaRegistryClient schemaRegistry;

        public DeserializerHandler(Properties props, String propName, String topicName, ParsedSchema schema, boolean isKey) throws Exception {
            super();
            ConsumerConfig config = new ConsumerConfig(props);
            wrapped = config.getConfiguredInstance(propName, Deserializer.class);
            wrapped.configure(config.originals(), false);
            if (wrapped instanceof AbstractKafkaSchemaSerDe) {
                Field field = AbstractKafkaSchemaSerDe.class.getDeclaredField("schemaRegistry");
                field.setAccessible(true);
                schemaRegistry = (SchemaRegistryClient) field.get(wrapped);
                if (schemaRegistry != null) {
                    this.schema = schema;
                    if (isKey) {
                        // Subjects follow the topic name with a "-key" or "-value" suffix, for
                        // example "orders-value".
                        subject = topicName + "-key";
                    } else {
                        subject = topicName + "-value";
                    }
                    // Looks the expected schema up under its subject and replaces it with the
                    // registered copy; a lookup failure makes handleObject fail.
                    version = schemaRegistry.getVersion(subject, schema);
                    schemaId = schemaRegistry.getId(subject, schema);
                    this.schema = schemaRegistry.getSchemaById(schemaId);

                }

            }

        }

        /**
         * Keeps the raw bytes next to the result or the exception, so failed records can be
         * re-sent unchanged.
         */
        class DesObject {
            private byte[] data;
            private Object value;
            private Exception exception;
            private String topic;

            byte[] getData() {
                return data;
            }

            void setData(byte[] data) {
                this.data = data;
            }

            Object getValue() {
                return value;
            }

            void setValue(Object value) {
                this.value = value;
            }

            Exception getException() {
                return exception;
            }

            void setException(Exception exception) {
                this.exception = exception;
            }

            String getTopic() {
                return topic;
            }

            void setTopic(String topic) {
                this.topic = topic;
            }
        }

        /**
         * Per writer schema id, the incompatibility messages against the expected schema; an empty
         * list means compatible.
         */
        Map<Integer, List<String>> compatibleSchemas = new HashMap<>();
        Map<Integer, Integer> subjectVersionToSchemaVersion = new HashMap<>();
        /**
         * Schemas already fetched from the registry by id.
         */
        Map<Integer, ParsedSchema> cache = new HashMap<>();
        /**
         * First byte of the schema-registry wire format, followed by a 4-byte schema id.
         */
        protected static final byte MAGIC_BYTE = 0x0;

        @Override
        public Object deserialize(String topic, byte[] data) {

            DesObject ret = new DesObject();
            ret.setData(data);
            ret.setTopic(topic);
            if (wrapped != null) {
                try {
                    if (this.schema != null && data != null) {
                        // Five bytes are needed: the magic byte plus the schema id.
                        if (data.length < 5) {
                            throw new SerializationException(Messages.getString("KafkaConsumerImpl.2"));
                        }
                        // ByteBuffer reads big-endian by default, so bytes 00 00 00 00 07 give
                        // schema id 7.
                        ByteBuffer buffer = ByteBuffer.wrap(Arrays.copyOf(data, 5));
                        if (buffer.get() != MAGIC_BYTE)
                            throw new SerializationException(Messages.getString("KafkaConsumerImpl.3"));


                        int schemaId = buffer.getInt();
                        // The check runs once per schema id, and the schema is fetched and cached
                        // in the same step.
                        List<String> compatible = compatibleSchemas.get(schemaId);
                        if (compatible == null) {
                            ParsedSchema cachedSchema = cache.get(schemaId);
                            if (cachedSchema == null) {
                                ParsedSchema schema = schemaRegistry.getSchemaById(schemaId);
                                cache.put(schemaId, schema);
                                if (schemaId == this.schemaId) compatible = Collections.emptyList();
                                else {
                                    // A newer writer schema is checked against the expected one
                                    // and an older one the other way round; with an expected id
                                    // 10, a record with id 12 runs
                                    // schema12.isBackwardCompatible(schema10).
                                    if (schemaId > this.schemaId) {
                                        compatible = schema.isBackwardCompatible(this.schema);
                                    } else
                                        compatible = this.schema.isBackwardCompatible(schema);

                                }

                                compatibleSchemas.put(schemaId, compatible);
                            }

                        }
                        // Incompatible records get an exception naming the ids, subject, version
                        // and joined messages, and are not deserialized.
                        if (compatible != null && !compatible.isEmpty()) {
                            ret.setException(new Exception(MessageFormat.format(Messages.getString("KafkaConsumerImpl.4"), schemaId, subject, version, compatible.stream().collect(Collectors.joining(", ")))));
                            return ret;
                        }
                    }
                    ret.setValue(wrapped.deserialize(topic, data));
                    return ret;
                } catch (Exception e) {
                    ret.setException(e);
                    return ret;
                }
            }
            ret.setValue(data);
            return ret;
        }

    }

    // Closes the consumer, then the error producer, then both handlers; the finally block restores
    // the saved class loader even when a close fails.
    public void close() throws Exception {
        try {
            if (consumer != null) {

                consumer.close();
                consumer = null;
            }
            if (errorHandlerProducer != null) {
                errorHandlerProducer.close();
                errorHandlerProducer = null;
            }
            if (keyHandler != null) keyHandler.close();
            if (valueHandler != null) valueHandler.close();
        } finally {
            Thread.currentThread().setContextClassLoader(originClassLoader);
        }
    }

    // Set in the constructor and applied in init to both property texts.
    UnaryOperator<String> resolveExtValue;

    @Override
    public void init(KafkaConsumerMetaData metadata, JavaObjectHandler.InitHandler iHandler) throws Exception {
        // Saves the caller's context class loader and clears it until close.
        originClassLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(null);
        errorHandlerProps = new Properties();
        props = new Properties();
        // Backslashes are doubled because Properties.load treats them as escapes, so a path C:\x
        // loads back as C:\x.
        String serverProps = resolveExtValue.apply(metadata.serverProperties.replace("\\", "\\\\"));
        String consumerProps = resolveExtValue.apply(metadata.consumerProperties.replace("\\", "\\\\"));
        props.load(new ByteArrayInputStream(serverProps
                .getBytes()));
        // Loaded second, so consumer properties override server properties on the same key.
        props.load(new ByteArrayInputStream(consumerProps
                .getBytes()));
        if (props.get("bootstrap.servers") == null || ((String) props.get("bootstrap.servers")).isEmpty())
            throw new EngineExceptionI(Messages.getString("KafkaConsumerImpl.0"));
        // These are set after loading, so they override any user value; manual commit matches the
        // commitSync in hasNext, and a new group starts from the earliest offset.
        props.put(ConsumerConfig.GROUP_ID_CONFIG, metadata.groupName);
        props.put("auto.offset.reset", "earliest");
        props.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
        if (metadata.topic != null && metadata.topic.value != null && metadata.topic.value.deserializer != null && !metadata.topic.value.deserializer.isEmpty())
            props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, metadata.topic.value.deserializer);
        else
            props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.StringDeserializer");
        if (metadata.topic != null && metadata.topic.key != null && metadata.topic.key.deserializer != null && !metadata.topic.key.deserializer.isEmpty())
            props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, metadata.topic.key.deserializer);
        else
            props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.StringDeserializer");
        // The copy also carries the consumer-only settings alongside the added serializers.
        errorHandlerProps.putAll(props);
        errorHandlerProps.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
        errorHandlerProps.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
        if (metadata.topic != null && metadata.topic.value != null)
            this.valueSchema = KafkaTopicInvokerImpl.getSchema(metadata.topic.value, mapper);
        if (metadata.topic != null && metadata.topic.key != null)
            this.keySchema = KafkaTopicInvokerImpl.getSchema(metadata.topic.key, mapper);
        // Null or negative values become -1, meaning no limit.
        if (metadata.readTimeout != null && metadata.readTimeout >= 0) {
            readTimeout = metadata.readTimeout;
        } else
            readTimeout = -1L;
        if (metadata.readMaxPollCalls != null && metadata.readMaxPollCalls >= 0) readMaxPollCalls = metadata.readMaxPollCalls;
        else
            readMaxPollCalls = -1L;
        if (metadata.pollTimeout == null) pollTimeout = 1000L;
        else
            pollTimeout = metadata.pollTimeout;

        if(metadata.topic.headers!=null)for(Map.Entry<String,KafkaTopicMetaData.Field>entry:metadata.topic.headers.entrySet()) {

            // Each header deserializer is created through its no-argument constructor.
            headerDeserializers.put(entry.getKey() , (Deserializer)Class.forName(entry.getValue().deserializer).newInstance() );
        }
        // Check cluster connectivity
        ClassLoader threadClassLoader = Thread.currentThread().getContextClassLoader();
        // Waits for the cluster id so init fails when the cluster cannot be reached, then restores
        // the cleared context loader.
        Thread.currentThread().setContextClassLoader(AdminClient.class.getClassLoader());
        AdminClient adc = null;
        try {
            adc = AdminClient.create(props);
            adc.describeCluster().clusterId().get();
        } finally {
            if (adc != null) adc.close();
            Thread.currentThread().setContextClassLoader(threadClassLoader);
        }

    }
}
