package com.torrimex.avro.reader.visitor;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;

/**
 * Turns Avro values into XML text and back, by the Avro schema
 */
public class AvroXMLConverter {

	public static final AvroXMLConverter INSTANCE = new AvroXMLConverter();

	/**
	 * The XML text of a string, number, boolean or enum symbol
	 */
	public String toText(Object value) {
		return value.toString();
	}

	/**
	 * The Avro value of an XML text, for the given (not union) schema
	 */
	public Object fromText(String text, Schema schema) {
		switch (schema.getType()) {
		case STRING:
			return text;
		case INT:
			return Integer.valueOf(text.trim());
		case LONG:
			return Long.valueOf(text.trim());
		case FLOAT:
			return Float.valueOf(text.trim());
		case DOUBLE:
			return Double.valueOf(text.trim());
		case BOOLEAN:
			return Boolean.valueOf(text.trim());
		case ENUM:
			return new GenericData.EnumSymbol(schema, text.trim());
		default:
			throw new IllegalArgumentException("The Avro type " + schema.getType() + " has no XML text form");
		}
	}

	/**
	 * The schema of a value: the branch that is not null of a union with null, else the schema itself
	 */
	public Schema valueSchema(Schema schema) {
		if (schema.getType() == Schema.Type.UNION) {
			for (Schema branch : schema.getTypes()) {
				if (branch.getType() != Schema.Type.NULL) {
					return branch;
				}
			}
		}
		return schema;
	}

	/**
	 * The schema of one element of a field: the items of an array, repeated as elements, else the value itself
	 */
	public Schema elementSchema(Schema fieldSchema) {
		Schema schema = valueSchema(fieldSchema);
		return schema.getType() == Schema.Type.ARRAY ? valueSchema(schema.getElementType()) : schema;
	}
}
