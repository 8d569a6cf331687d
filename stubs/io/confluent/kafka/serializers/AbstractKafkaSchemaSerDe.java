package io.confluent.kafka.serializers;

import io.confluent.kafka.schemaregistry.client.CachedSchemaRegistryClient;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

/**
 * Small working replacement for Confluent's serializers' base (not served here): the registry client, made from
 * schema.registry.url, and the subject of a topic's key or value.
 */
public abstract class AbstractKafkaSchemaSerDe {

	protected static final byte MAGIC_BYTE = 0x0;

	protected SchemaRegistryClient schemaRegistry;
	protected boolean isKey;

	protected void configureClient(Map<String, ?> configs, boolean isKey) {
		this.isKey = isKey;
		Object url = configs.get("schema.registry.url");
		if (url == null) {
			throw new IllegalArgumentException("schema.registry.url is not set");
		}
		schemaRegistry = new CachedSchemaRegistryClient(url.toString(), 1000);
	}

	protected String getSubjectName(String topic) {
		return topic + (isKey ? "-key" : "-value");
	}

	public void close() {
		try {
			if (schemaRegistry != null) {
				schemaRegistry.close();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
