/*
 * Builds one Kafka producer from the property text in the metadata and sends one record per call.
 * The constructor resolves secret values in the server and producer properties and fixes the key
 * and value serializers. It then parses any key or value schema, creates the header serializers,
 * probes the cluster and creates the producer, which later calls use. handleRequest turns
 * Adapter-wrapped keys and values into Avro records, registry-framed bytes or JSON, depending on
 * content type and serializer class name. It then sends the record and blocks for the result, and
 * copies the record metadata back into the exchange. The loaded props also feed the schema
 * registry lookups made while sending.
 */
package com.torrimex.kafka.producer.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.indy.engine.action.common.SecretValueImpl;
import com.indy.engine.core.IJsonUtils.Adapter;
import com.indy.engine.core.UtilsService;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;
import com.torrimex.avro.reader.visitor.AvroXMLConverter;
import com.torrimex.avro.writer.AvroHierarchyEventWriter;
import com.torrimex.kafka.producer.KafkaProducerMetaData;
import com.torrimex.kafka.producer.KafkaTopicExchange;
import com.torrimex.kafka.producer.KafkaTopicMetaData;
import com.torrimex.kafka.producer.KafkaTopicMetaData.ContentType;
import com.torrimex.kafka.producer.KafkaTopicMetaData.Field;
import com.torrimex.kafka.tools.ContextClassLoaderExecutor;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.avro.AvroSchema;
import io.confluent.kafka.schemaregistry.client.CachedSchemaRegistryClient;
import io.confluent.kafka.schemaregistry.json.JsonSchema;
import io.confluent.kafka.schemaregistry.json.JsonSchemaUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.function.UnaryOperator;

import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.events.XMLEvent;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.specific.SpecificDatumWriter;
import org.apache.commons.collections.map.HashedMap;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.serialization.Serializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends messages to one Kafka topic
 */
public class KafkaTopicInvokerImpl {

	private Logger consoleLogger;
	private Logger actionCodeLogger;
	private KafkaProducerMetaData producerMetadata;

	private ObjectMapper mapper;
	Properties props;
    /**
     * Maps each header name in metadata.topic.headers to its own serializer instance;
     * handleRequest looks headers up here by the same name.
     */
    Map<String, Serializer> headerSerializers = new HashedMap();
    
    long success = 0;
    long error = 0;
    
    /**
     * Both schemas stay null when the field has no schema text or its content type is neither avro
     * nor json.
     */
    private ParsedSchema valueSchema ;
    private ParsedSchema keySchema ;
    
	JsonSchema jsonSchema ;

    KafkaProducer<Object,Object> producer;

    /**
     * Secret resolution throws checked exceptions, which a UnaryOperator cannot declare, so any
     * failure is rethrown as IllegalArgumentException and aborts the constructor.
     */
    UnaryOperator<String> resolveExtValue;
	
	/**
	 * Reads the metadata, loads the properties and creates the producer
	 * @param metadata
	 * @throws Exception 
	 */
	public KafkaTopicInvokerImpl(KafkaProducerMetaData metadata, Logger consoleLogger, Logger actionCodeLogger) throws Exception {
		producerMetadata = metadata;
		this.consoleLogger = consoleLogger;
		this.actionCodeLogger = actionCodeLogger;
		mapper = new ObjectMapper();
		props = new Properties(); 
		
		
		resolveExtValue = (extValue) -> {
					try {
						return new SecretValueImpl(extValue, UtilsService.getSecretService()::decryptString, UtilsService.getSecretService()::encryptString)
								.resolveStringSecretValue();
					} catch (Exception e) {
						throw new IllegalArgumentException(e);
					}
				};

				// Properties.load treats a backslash as an escape and drops it before an ordinary
				// character, so backslashes are doubled first: "C:\certs" becomes "C:\\certs" and
				// loads back as "C:\certs".
				String serverProps = resolveExtValue.apply(metadata.serverProperties.replace("\\","\\\\"));
				String producerProps = resolveExtValue.apply(metadata.producerProperties.replace("\\","\\\\"));

				//Properties given in Server Properties may be overwritten
				props.load(new ByteArrayInputStream(serverProps.getBytes()));
				props.load(new ByteArrayInputStream(producerProps.getBytes()));


		// Check if the bootstrap.servers prop is set
		if (props.get("bootstrap.servers") == null || ((String) props.get("bootstrap.servers")).isEmpty()) {
			// A missing or empty bootstrap.servers stops construction before any client is
			// created.
			throw new EngineExceptionI(Messages.getString("KafkaTopicInvokerImpl.0"));
		}

		
		// value.serializer is set only when the topic has a value field, falling back to
		// StringSerializer when no class name is given; key.serializer below is set in every case.
		if (metadata.topic != null && metadata.topic.value != null) {
			if (metadata.topic.value.serializer != null 
					&& !metadata.topic.value.serializer.isEmpty()) {
				props.put("value.serializer", metadata.topic.value.serializer);
			} else {
				props.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
			}
		}

		if (metadata.topic != null && metadata.topic.key != null && metadata.topic.key.serializer != null 
				&& !metadata.topic.key.serializer.isEmpty()) {
			props.put("key.serializer", metadata.topic.key.serializer);
		} else {
			props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
		}
		
		
		// Key and value schemas are parsed once here and reused by every handleRequest call.
		if (metadata.topic != null && metadata.topic.value != null) {
			this.valueSchema = getSchema(metadata.topic.value, mapper) ; 
		}
		
		if (metadata.topic != null && metadata.topic.key != null) {
			this.keySchema = getSchema(metadata.topic.key, mapper) ;
		}
		
        if (metadata.topic.headers != null) {
            for (Map.Entry<String, KafkaTopicMetaData.Field> entry : metadata.topic.headers.entrySet()) {
            	// Each header serializer is created by reflection through its no-argument
            	// constructor; an unknown class name fails the whole constructor.
            	headerSerializers.put(entry.getKey(), (Serializer) Class.forName(entry.getValue().serializer).newInstance());
            }
        }

        
        // Check that the cluster is reachable, using the AdminClient's class loader as context class loader
        ClassLoader threadClassLoader = Thread.currentThread().getContextClassLoader();
	    // The original context class loader is saved first, and the finally block puts it back
	    // even when the cluster probe fails.
	    Thread.currentThread().setContextClassLoader(AdminClient.class.getClassLoader());
	    AdminClient adc = null; 
        try {
            adc = AdminClient.create(props);
            // Blocks until the cluster returns its id, so an unreachable cluster throws here and
            // no producer is created.
            adc.describeCluster().clusterId().get();
        } finally {
            if (adc != null)
                adc.close();
	    Thread.currentThread().setContextClassLoader(threadClassLoader);
        }
		
        new ContextClassLoaderExecutor<Void>() {
			@Override
			public Void doExecute() throws Exception {
		        // Create the producer with this class's loader as context class loader
		        Thread.currentThread().setContextClassLoader(getClass().getClassLoader()) ;
		        // The producer field is assigned only here; handleRequest and close both rely on
		        // it.
		        producer = new KafkaProducer<Object,Object>(props);
				
				return null;
			}
		}.execute(getClass().getClassLoader()) ;

	

	}
	

	/**
	 * Returns null when the schema text is null or empty, or when the content type is neither avro
	 * nor json; invalid Avro or JSON text throws from the parser.
	 */
	public static ParsedSchema getSchema(Field field, ObjectMapper mapper) throws Exception {
		ParsedSchema outputSchema = null ;
		
		if(field.schema != null && !field.schema.isEmpty()) {
			if (field.contentType == ContentType.avro) {
				outputSchema = new AvroSchema(new Schema.Parser().parse(field.schema));

			} else if (field.contentType == ContentType.json) {
				outputSchema = new JsonSchema(mapper.readTree(field.schema)) ;
				
			}
		}
		return outputSchema ;
	}
	
	/**
	 * Reads all metadata, uses the default console and action code loggers
	 * @param metadata
	 * @throws Exception 
	 */
	public KafkaTopicInvokerImpl(KafkaProducerMetaData metadata) throws Exception {
		this(metadata, LoggerFactory.getLogger("com.indy.engine.console"), LoggerFactory.getLogger("com.indy.engine.actionCodes"));
	}

	/**
	 * Avro needs a schema and fails without one, while JSON works with or without one; any other
	 * content type yields null, which is then sent as the key or value. The subject is used only
	 * on the Avro path.
	 */
	private Object getValue(ContentType type, Adapter adapter, ParsedSchema schema, boolean keepBinaryData, String subject) throws Exception {

		if (type == ContentType.avro) {
			if (schema == null) {
				throw new Exception(Messages.getString("KafkaTopicInvokerImpl.1"));
			}
			
			
			return getAvroRecord(adapter,((AvroSchema)schema), keepBinaryData, subject) ;
		}

		if (type == ContentType.json) {
			if (schema != null) {				
				return getJson(adapter, ((JsonSchema)schema).toJsonNode(), keepBinaryData) ;
			}else {

				return getJson(adapter, null, keepBinaryData) ;
			}
		}


		return null;

	}


	/**
	 * Transform xml event collection to avroRecord
	 * @param adapter : the adapter giving the xml events
	 * @param avroSchema : the avro Schema
	 * @param keepBinaryData : return the record serialized as bytes
	 * @param subject : the schema registry subject
	 * @return
	 * @throws Exception
	 */
	private Object getAvroRecord(Adapter adapter,
			AvroSchema avroSchema, boolean keepBinaryData, String subject) throws Exception {

		// The adapter supplies the payload as a collection of XML events, which the Avro writer
		// below turns into a record.
		Collection<XMLEvent> events = (Collection<XMLEvent>)adapter.adapt(Collection.class, null);
		


		// The loaded class is discarded; the call only makes a missing helper class fail here with
		// ClassNotFoundException.
		getClass().getClassLoader().loadClass("com.torrimex.avro.writer.AvroHierarchyEventsToGenericRecord");

		// A one-element array lets the anonymous writer hand its record out, since captured locals
		// must be effectively final; the last record written wins, and if none is written grs[0]
		// stays null.
		GenericRecord[] grs = new GenericRecord[1];

		AvroHierarchyEventWriter writer = new AvroHierarchyEventWriter(
				avroSchema.rawSchema()) {
			@Override
			public void handleRecord(GenericRecord record) throws IOException {
				grs[0] = record;
			}
		};

		writer.setDisableFirstRoot(false);

		XMLEventWriter ew = writer.createXMLEventWriter(AvroXMLConverter.INSTANCE);

		// Adding the events drives the writer, which calls handleRecord when it completes a
		// record.
		for (XMLEvent xmlEvent : events) {
			ew.add(xmlEvent);
		}



		if (keepBinaryData) {
			SpecificDatumWriter<GenericRecord> datumWriter = new SpecificDatumWriter<GenericRecord>(avroSchema.rawSchema());

			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

			BinaryEncoder binaryEncoder = new EncoderFactory().binaryEncoder(byteArrayOutputStream, null);

			// With a registry URL the bytes get the registry framing, a zero magic byte and then
			// the 4-byte big-endian schema id, so id 7 gives the prefix 00 00 00 00 07 before the
			// Avro body. Without a URL only the plain Avro binary is written.
			String schemaRegistry = props.getProperty("schema.registry.url") ;
			if (schemaRegistry != null && !schemaRegistry.equals("")) {
				int schemaId = getSchemaId(avroSchema, subject);
				byteArrayOutputStream.write(0x0);
				byteArrayOutputStream.write(ByteBuffer.allocate(4).putInt(schemaId).array());
			}

			datumWriter.write(grs[0], binaryEncoder);

			// The binary encoder buffers its output, so without this flush the byte array could be
			// missing the end of the record.
			binaryEncoder.flush();

			return byteArrayOutputStream.toByteArray();
		} 
		else {
			return grs[0];
		}

	}


	/**
	 * Opens a new registry client with an identity-map capacity of 10 on each call and closes it
	 * at the end, so no lookup is cached between records. Any failure is rethrown as
	 * EngineExceptionI.
	 */
	private int getSchemaId(AvroSchema avroSchema, String subject) throws EngineExceptionI {
		
		
		try (CachedSchemaRegistryClient client = new CachedSchemaRegistryClient(props.getProperty("schema.registry.url"), 10)) {
			
			int schemaId;
			
			// Registers the schema under the subject when auto.register.schemas is absent or
			// exactly "true". Otherwise it takes the latest version's id if use.latest.version is
			// exactly "true", or else the id of this exact schema. A value such as "TRUE" does not
			// match.
			if ((props.get("auto.register.schemas") == null) || (props.get("auto.register.schemas") != null && props.get("auto.register.schemas").equals("true"))) {
				
				schemaId = client.registerWithResponse(subject, avroSchema,
						false).getId();
			} else {
								
				if ((props.get("use.latest.version") != null) && (props.get("use.latest.version").equals("true"))) {
					schemaId = client.getLatestSchemaMetadata(subject).getId();
				} else {
					schemaId = client.getId(subject, avroSchema);
				}				
			}
			
			return schemaId;
			
		} catch (Exception e) {
			
			throw new EngineExceptionI(Messages.getString("KafkaTopicInvokerImpl.2"), e);
		}

	}
	
	/**
	 * Returns the adapted JSON as a node, wrapped in an envelope with the given jsonSchema when there is one
	 * @param adapter : the adapter giving the json text
	 * @param jsonSchema : the jsonSchema to put in the envelope
	 * @param keepInputAsByteArray : binary mode flag
	 * @return
	 
	 * @throws Exception
	 */
	private Object getJson(Adapter adapter,
			JsonNode jsonSchema, boolean keepInputAsByteArray) throws Exception {	

		
		// The adapter supplies the payload as JSON text; invalid JSON throws from readTree.
		String jsonText = (String) adapter.adapt(String.class, null);		

		JsonNode inputAsJsonNode = mapper.readTree(jsonText);

		if (jsonSchema != null) {

			// With a schema the node is wrapped in an envelope whatever the byte-array flag says.
			// From handleRequest this happens only in its final branch, because the other JSON
			// branches pass a null schema.
			return JsonSchemaUtils.envelope(jsonSchema, inputAsJsonNode);					

		} else {
			
			if (keepInputAsByteArray) {
				// Bytes are returned only when there is no schema, which is the
				// ByteArraySerializer branch of handleRequest.
				return mapper.writeValueAsBytes(inputAsJsonNode);
			}
			
			return inputAsJsonNode;			
		}		
		
	}


	/**
	 * Change data type if needed then send a ProducerRecord to kafka topic        
	 * @param metadata : the producer metadata
	 * @param rowObject : the exchange to send, filled with the record metadata afterwards
	 * @throws Exception
	 */
	public String handleRequest(final KafkaProducerMetaData metadata, KafkaTopicExchange rowObject) throws Exception {

		final Object value;   
		final Object key;    
		// Subjects are the topic name plus a suffix, so topic "orders" uses "orders-value" and
		// "orders-key"; they matter only for the Avro byte path.
		String valueSubjectSuffix = "-value" ;
		String keySubjectSuffix = "-key" ;

		//Check json value content type and serializer type
		if (rowObject.value instanceof Adapter) {

			String subject = metadata.topic.topicName.concat(valueSubjectSuffix) ;

			// Chooses the conversion from content type and serializer name. JSON with
			// KafkaJsonSerializer gives a node without a schema, and JSON with ByteArraySerializer
			// gives bytes. Avro with ByteArraySerializer gives encoded bytes. Any other pair uses
			// the stored schema, giving a GenericRecord for Avro or a JSON envelope or node.
			if (metadata.topic.value.contentType == ContentType.json && metadata.topic.value.serializer != null && metadata.topic.value.serializer.equals("io.confluent.kafka.serializers.KafkaJsonSerializer")) {
				
				value = getValue(metadata.topic.value.contentType, (Adapter) rowObject.value, null, false, subject);
				
			} else if (metadata.topic.value.contentType == ContentType.json && metadata.topic.value.serializer != null && metadata.topic.value.serializer.equals("org.apache.kafka.common.serialization.ByteArraySerializer")) {
				
				value = getValue(metadata.topic.value.contentType, (Adapter) rowObject.value, null, true, subject);
				
			} else if (metadata.topic.value.contentType == ContentType.avro && metadata.topic.value.serializer != null && metadata.topic.value.serializer.equals("org.apache.kafka.common.serialization.ByteArraySerializer")) {
				
				value = getValue(metadata.topic.value.contentType, (Adapter) rowObject.value, this.valueSchema, true, subject);
				
			} else {
				
				value = getValue(metadata.topic.value.contentType, (Adapter) rowObject.value, this.valueSchema, false, subject);
			}			
		} else {
			
			// A value that is not an Adapter is passed to the configured serializer unchanged.
			value=rowObject.value ;   
		}
					
		
		// Check if key value is of type avro or json
		if (rowObject.key instanceof Adapter) {
			String subject = metadata.topic.topicName.concat(keySubjectSuffix) ;

			// The key uses the same choice as the value, with keySchema and the "-key" subject.
			if (metadata.topic.key.contentType == ContentType.json && metadata.topic.key.serializer != null && metadata.topic.key.serializer.equals("io.confluent.kafka.serializers.KafkaJsonSerializer")) {
				
				key = getValue(metadata.topic.key.contentType, (Adapter) rowObject.key, null, false, subject);
				
			} else if (metadata.topic.key.contentType == ContentType.json && metadata.topic.key.serializer != null && metadata.topic.key.serializer.equals("org.apache.kafka.common.serialization.ByteArraySerializer")) {
				
				key = getValue(metadata.topic.key.contentType, (Adapter) rowObject.key, null, true, subject);
				
			} else if (metadata.topic.key.contentType == ContentType.avro && metadata.topic.key.serializer != null && metadata.topic.key.serializer.equals("org.apache.kafka.common.serialization.ByteArraySerializer")) {
				
				key = getValue(metadata.topic.key.contentType, (Adapter) rowObject.key, this.keySchema, true, subject);
				
			} else {
				
				key = getValue(metadata.topic.key.contentType, (Adapter) rowObject.key, this.keySchema, false, subject);
			}
		} else {
			key = rowObject.key ;        	
		}				
     	
        // No partition is given, so the producer's partitioner picks one from the key.
        final ProducerRecord<Object,Object> record = new ProducerRecord<Object,Object> (
                metadata.topic.topicName,
                key,
                value
                );
        
        
        if (rowObject.headers != null) {
            for (Map.Entry<String, Object> entry : rowObject.headers.entrySet()) {
                Serializer ser = headerSerializers.get(entry.getKey());
                // Each header value goes through the serializer registered for that header name
                // and is attached as raw bytes.
                byte[] bytes = ser.serialize(metadata.topic.topicName , entry.getValue());
                record.headers().add(entry.getKey(), bytes);
            }
        }

        // send().get() blocks until the broker acknowledges or the send fails, so each call is
        // synchronous and send errors are thrown from here.
        RecordMetadata metadataResult =  new ContextClassLoaderExecutor<RecordMetadata>() {
			@Override
			public RecordMetadata doExecute() throws Exception {
		       return producer
		                .send(record)
		                .get();				
			}
		}.execute(null) ;
        
        //Copy the record metadata back into the exchange
        rowObject.offset = metadataResult.offset() ;
        rowObject.partition = metadataResult.partition() ;
        rowObject.topic = metadataResult.topic() ;
        rowObject.timestamp = metadataResult.timestamp() ;
        
		// Always returns null; the send result reaches the caller only through the offset,
		// partition, topic and timestamp fields set above.
		return null;
	}

	/**
	 * Closes the shared producer; a KafkaProducer rejects sends after it is closed, so
	 * handleRequest cannot be used afterwards.
	 */
	public void close() throws Exception {
		
		new ContextClassLoaderExecutor<Void>() {
			@Override
			public Void doExecute() throws Exception {
				producer.close();
				return null;
			}
		}.execute(null) ;
	}
}
