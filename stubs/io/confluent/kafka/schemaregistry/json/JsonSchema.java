package io.confluent.kafka.schemaregistry.json;

import com.fasterxml.jackson.databind.JsonNode;

import io.confluent.kafka.schemaregistry.ParsedSchema;

import java.util.List;

/**
 * Small working replacement for Confluent's JSON schema type (not served here): holds the schema for the envelope.
 */
public class JsonSchema implements ParsedSchema {

	private final JsonNode schema;

	public JsonSchema(JsonNode schema) {
		this.schema = schema;
	}

	public JsonNode toJsonNode() {
		return schema;
	}

	@Override
	public List<String> isBackwardCompatible(ParsedSchema previousSchema) {
		throw new UnsupportedOperationException("The schema registry stand-in keeps Avro schemas only");
	}
}
