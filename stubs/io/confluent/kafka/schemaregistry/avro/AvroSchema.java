/*
 * A non-Avro previous schema throws ClassCastException here, unlike Confluent's AvroSchema, which
 * reports the differing schema type.
 */
package io.confluent.kafka.schemaregistry.avro;

import io.confluent.kafka.schemaregistry.ParsedSchema;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.avro.Schema;
import org.apache.avro.SchemaCompatibility;

/**
 * Small working replacement for Confluent's Avro schema type (not served here), checked with Avro's own SchemaCompatibility.
 */
public class AvroSchema implements ParsedSchema {

	private final Schema schema;

	public AvroSchema(Schema schema) {
		this.schema = schema;
	}

	public Schema rawSchema() {
		return schema;
	}

	@Override
	public List<String> isBackwardCompatible(ParsedSchema previousSchema) {
		return SchemaCompatibility.checkReaderWriterCompatibility(schema, ((AvroSchema) previousSchema).rawSchema())
				.getResult().getIncompatibilities().stream()
				.map(incompatibility -> incompatibility.getType() + " " + incompatibility.getMessage() + " at " + incompatibility.getLocation())
				.collect(Collectors.toList());
	}

	@Override
	public String toString() {
		return schema.toString();
	}
}
