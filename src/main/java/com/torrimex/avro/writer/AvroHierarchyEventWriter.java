package com.torrimex.avro.writer;

import com.torrimex.avro.reader.visitor.AvroXMLConverter;

import java.io.IOException;

import javax.xml.stream.XMLEventWriter;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;

/**
 * Turns XML events, in the shape that AvroToHierarchyEventReader gives, back into Avro records of a schema
 */
public abstract class AvroHierarchyEventWriter {

	private final Schema schema;
	private boolean disableFirstRoot;

	public AvroHierarchyEventWriter(Schema schema) {
		this.schema = schema;
	}

	/**
	 * Called with each finished record
	 */
	public abstract void handleRecord(GenericRecord record) throws IOException;

	/**
	 * @param disableFirstRoot true when a root element holds the record elements, false when the root element is the record
	 */
	public void setDisableFirstRoot(boolean disableFirstRoot) {
		this.disableFirstRoot = disableFirstRoot;
	}

	public XMLEventWriter createXMLEventWriter(AvroXMLConverter converter) {
		return new AvroHierarchyEventsToGenericRecord(this, schema, disableFirstRoot ? 2 : 1, converter);
	}
}
