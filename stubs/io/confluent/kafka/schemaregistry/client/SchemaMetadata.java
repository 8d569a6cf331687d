package io.confluent.kafka.schemaregistry.client;

/**
 * Small working replacement for Confluent's type (not served here): a schema's id and version under a subject.
 */
public class SchemaMetadata {

	private final int id;
	private final int version;
	private final String schema;

	public SchemaMetadata(int id, int version, String schema) {
		this.id = id;
		this.version = version;
		this.schema = schema;
	}

	public int getId() {
		return id;
	}

	public int getVersion() {
		return version;
	}

	public String getSchema() {
		return schema;
	}
}
