package io.confluent.kafka.schemaregistry.client;

import io.confluent.kafka.schemaregistry.ParsedSchema;

import java.io.Closeable;
import java.io.IOException;

/**
 * Small working replacement for Confluent's schema registry client type (not served here).
 */
public interface SchemaRegistryClient extends Closeable {

	int getVersion(String subject, ParsedSchema schema) throws IOException;

	int getId(String subject, ParsedSchema schema) throws IOException;

	ParsedSchema getSchemaById(int id) throws IOException;
}
