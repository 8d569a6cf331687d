package io.confluent.kafka.schemaregistry.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Small working replacement for Confluent's JSON schema helpers (not served here).
 */
public final class JsonSchemaUtils {

	private JsonSchemaUtils() {
	}

	/**
	 * @return {"schema": schema, "payload": payload}
	 */
	public static ObjectNode envelope(JsonNode schema, JsonNode payload) {
		ObjectNode envelope = JsonNodeFactory.instance.objectNode();
		envelope.set("schema", schema);
		envelope.set("payload", payload);
		return envelope;
	}
}
