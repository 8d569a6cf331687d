/*
 * Writes an Avro record as XML into a string through a StAX stream writer, then parses that string
 * back and hands out its events with the document start and end events filtered off. visitRecord
 * must run before createXMLEventReader, because the record field is all the two share.
 * writeElement recurses over the value: a null writes nothing, a collection repeats one element
 * name per item, a record opens one child per schema field in schema order, and any other value
 * becomes text through the converter.
 */
package com.torrimex.avro.reader;

import com.torrimex.avro.reader.visitor.AvroXMLConverter;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collection;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;

/**
 * Gives an Avro record as XML events: one element for the record, a child element per field, text for values,
 * repeated elements for arrays, nested elements for records; a null value has no element
 */
public class AvroToHierarchyEventReader {

	private GenericRecord record;

	public void visitRecord(GenericRecord record) {
		this.record = record;
	}

	public XMLEventReader createXMLEventReader(AvroXMLConverter converter) throws XMLStreamException {
		StringWriter text = new StringWriter();
		XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(text);
		writeElement(writer, record.getSchema().getName(), record, converter);
		writer.close();
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// Dropping the document events leaves just the record element, so the events can sit
		// inside a larger event stream.
		return factory.createFilteredReader(factory.createXMLEventReader(new StringReader(text.toString())),
				event -> !event.isStartDocument() && !event.isEndDocument());
	}

	private void writeElement(XMLStreamWriter writer, String name, Object value, AvroXMLConverter converter)
			throws XMLStreamException {
		if (value == null) {
			return;
		}
		// An array needs no wrapper element: a tags field holding [a, b] gives
		// <tags>a</tags><tags>b</tags>.
		if (value instanceof Collection) {
			for (Object item : (Collection<?>) value) {
				writeElement(writer, name, item, converter);
			}
			return;
		}
		writer.writeStartElement(name);
		if (value instanceof GenericRecord) {
			GenericRecord child = (GenericRecord) value;
			for (Schema.Field field : child.getSchema().getFields()) {
				writeElement(writer, field.name(), child.get(field.pos()), converter);
			}
		} else {
			writer.writeCharacters(converter.toText(value));
		}
		writer.writeEndElement();
	}
}
