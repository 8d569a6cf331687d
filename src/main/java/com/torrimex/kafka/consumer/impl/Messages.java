package com.torrimex.kafka.consumer.impl;

import java.util.ResourceBundle;

/**
 * The texts of this package, from messages.properties beside it
 */
public class Messages {

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("com.torrimex.kafka.consumer.impl.messages");

	private Messages() {
	}

	public static String getString(String key) {
		return RESOURCE_BUNDLE.getString(key);
	}
}
