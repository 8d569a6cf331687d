package com.indy.engine.common.tools.impl;

/**
 * Stand-in for the xDI engine's type (the engine is the host, not rebuilt here).
 */
public interface JavaObjectHandler {

	/**
	 * What a component registers with the engine while it is initialized
	 */
	interface InitHandler {
		void addProperty(String name, String key, String value);
	}
}
