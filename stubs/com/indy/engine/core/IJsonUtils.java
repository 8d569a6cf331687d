package com.indy.engine.core;

/**
 * Stand-in for the xDI engine's type (the engine is the host, not rebuilt here).
 */
public interface IJsonUtils {

	/**
	 * A value that the engine hands over, given in the form asked for
	 */
	interface Adapter {
		Object adapt(Class<?> type, Object context) throws Exception;
	}
}
