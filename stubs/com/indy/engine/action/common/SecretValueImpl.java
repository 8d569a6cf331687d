package com.indy.engine.action.common;

import java.util.function.UnaryOperator;

/**
 * Stand-in for the xDI engine's secret values (the engine is the host, not rebuilt here):
 * no secret store here, so a value resolves to itself.
 */
public class SecretValueImpl {

	private final String value;

	public SecretValueImpl(String value, UnaryOperator<String> decrypt, UnaryOperator<String> encrypt) {
		this.value = value;
	}

	public String resolveStringSecretValue() throws Exception {
		return value;
	}
}
