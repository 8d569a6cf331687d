package com.torrimex.kafka.producer.impl;

import com.indy.engine.core.IJsonUtils.Adapter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.events.XMLEvent;

/**
 * Holds a hierarchical value as XML events: adapt(Collection.class, null) gives them back
 */
public class XMLEventAdapter implements Adapter {

	private final List<XMLEvent> events = new ArrayList<>();

	public void add(XMLEvent event) {
		events.add(event);
	}

	@Override
	public Object adapt(Class<?> type, Object context) {
		return events;
	}
}
