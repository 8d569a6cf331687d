package io.confluent.kafka.schemaregistry;

import java.util.List;

/**
 * Small working replacement for Confluent's schema-registry client type (not served here): a schema kept in the registry.
 */
public interface ParsedSchema {

	/**
	 * @return what stops this schema from reading data written with the previous one; empty when it can
	 */
	List<String> isBackwardCompatible(ParsedSchema previousSchema);
}
