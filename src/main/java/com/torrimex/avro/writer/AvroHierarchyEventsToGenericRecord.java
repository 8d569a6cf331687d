/*
 * Builds Avro records from a stream of XML events, tracking how deep each start and end element
 * lies. An element at recordDepth opens a record of the top-level schema, and each element deeper
 * than that opens a node for the field of the same name in its parent record; elements shallower
 * than recordDepth are skipped. Character data collects only in nodes that are not records. When
 * an element ends, endNode converts its text, fills in fields that had no element, and either
 * attaches the value to its parent or passes a finished top-level record to the handler. Both
 * methods share the node stack, so events must arrive in document order.
 */
package com.torrimex.avro.writer;

import com.torrimex.avro.reader.visitor.AvroXMLConverter;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;

/**
 * The XMLEventWriter that builds the records: each element under a record is the field of its name
 */
public class AvroHierarchyEventsToGenericRecord implements XMLEventWriter {

	/**
	 * An element being read: a record, or a value whose text is collected
	 */
	private static class Node {
		final Schema schema;
		final Schema.Field field;
		final GenericData.Record record;
		final StringBuilder text = new StringBuilder();

		Node(Schema schema, Schema.Field field) {
			this.schema = schema;
			this.field = field;
			// Only a RECORD schema gets a record to hold child fields; any other schema collects
			// text to convert when the element ends.
			this.record = schema.getType() == Schema.Type.RECORD ? new GenericData.Record(schema) : null;
		}
	}

	private final AvroHierarchyEventWriter handler;
	private final Schema schema;
	/**
	 * 1 when the root element is itself a record, 2 when a wrapping root holds the record
	 * elements.
	 */
	private final int recordDepth;
	private final AvroXMLConverter converter;
	private final Deque<Node> nodes = new ArrayDeque<>();
	private int depth;
	private NamespaceContext namespaceContext;

	public AvroHierarchyEventsToGenericRecord(AvroHierarchyEventWriter handler, Schema schema, int recordDepth,
			AvroXMLConverter converter) {
		this.handler = handler;
		this.schema = schema;
		this.recordDepth = recordDepth;
		this.converter = converter;
	}

	@Override
	public void add(XMLEvent event) throws XMLStreamException {
		if (event.isStartElement()) {
			depth++;
			if (depth == recordDepth) {
				nodes.push(new Node(schema, null));
			} else if (depth > recordDepth) {
				Node parent = nodes.peek();
				String name = event.asStartElement().getName().getLocalPart();
				// Fields are matched by local name only, with the namespace ignored. An element
				// nested inside a value element also throws, because a value node has no record.
				Schema.Field field = parent.record == null ? null : parent.schema.getField(name);
				if (field == null) {
					throw new XMLStreamException("No field " + name + " in " + parent.schema.getFullName(), event.getLocation());
				}
				// For an array field, elementSchema gives the item schema, so
				// <tags>a</tags><tags>b</tags> for an array<string> field adds one item per
				// element, giving ["a", "b"].
				nodes.push(new Node(converter.elementSchema(field.schema()), field));
			}
		} else if (event.isCharacters() && !nodes.isEmpty() && nodes.peek().record == null) {
			nodes.peek().text.append(event.asCharacters().getData());
		} else if (event.isEndElement()) {
			// With recordDepth 2, the end of the wrapping root comes at depth 1 and pops nothing.
			if (depth >= recordDepth) {
				endNode(nodes.pop());
			}
			depth--;
		}
	}

	@SuppressWarnings("unchecked")
	private void endNode(Node node) throws XMLStreamException {
		Object value = node.record == null ? converter.fromText(node.text.toString(), node.schema) : node.record;
		if (node.record != null) {
			// fields without element: their default, or an empty array
			for (Schema.Field field : node.schema.getFields()) {
				// A field that no element set is still null here; it takes its default, or an
				// empty list for an array, and any other such field stays null.
				if (node.record.get(field.pos()) == null) {
					if (field.hasDefaultValue()) {
						node.record.put(field.pos(), GenericData.get().getDefaultValue(field));
					} else if (converter.valueSchema(field.schema()).getType() == Schema.Type.ARRAY) {
						node.record.put(field.pos(), new ArrayList<>());
					}
				}
			}
		}
		// Only the top-level record node was created without a field.
		if (node.field == null) {
			try {
				handler.handleRecord(node.record);
			} catch (IOException e) {
				throw new XMLStreamException(e);
			}
			return;
		}
		GenericData.Record parent = nodes.peek().record;
		// Repeated elements append to an array field; for any other field a repeated element
		// overwrites the earlier one, so the last one wins.
		if (converter.valueSchema(node.field.schema()).getType() == Schema.Type.ARRAY) {
			if (parent.get(node.field.pos()) == null) {
				parent.put(node.field.pos(), new ArrayList<>());
			}
			((List<Object>) parent.get(node.field.pos())).add(value);
		} else {
			parent.put(node.field.pos(), value);
		}
	}

	@Override
	public void add(XMLEventReader reader) throws XMLStreamException {
		while (reader.hasNext()) {
			add(reader.nextEvent());
		}
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}

	@Override
	public String getPrefix(String uri) {
		return namespaceContext == null ? null : namespaceContext.getPrefix(uri);
	}

	@Override
	public void setPrefix(String prefix, String uri) {
	}

	@Override
	public void setDefaultNamespace(String uri) {
	}

	@Override
	public void setNamespaceContext(NamespaceContext context) {
		this.namespaceContext = context;
	}

	@Override
	public NamespaceContext getNamespaceContext() {
		return namespaceContext;
	}
}
