package com.indy.engine.action.common;

import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 * Stand-in for the xDI engine's action code base class (the engine is the host, not rebuilt here):
 * the host sets the parameters, runs prepareSimpleExecuteCode then executeSimpleCode, and reads the published variables.
 */
public abstract class ActionCodeTypeI {

	protected String actionClassName;
	protected Logger logger;
	private final Map<String, String> parameters = new HashMap<>();
	private final Map<String, String> publishedVariables = new HashMap<>();

	protected ActionCodeTypeI(String actionClassName, boolean simple) {
		this.actionClassName = actionClassName;
	}

	public abstract int prepareSimpleExecuteCode() throws EngineExceptionI;

	public abstract int executeSimpleCode() throws EngineExceptionI;

	public void setParameter(String name, String value) {
		parameters.put(name, value);
	}

	public String getPublishedVariable(String name) {
		return publishedVariables.get(name);
	}

	protected String getLocalStringParameter(String name, String defaultValue) {
		return parameters.getOrDefault(name, defaultValue);
	}

	protected Long getLocalLongParameter(String name, Long defaultValue) {
		String value = parameters.get(name);
		return value == null ? defaultValue : Long.valueOf(value.strip());
	}

	protected void publishVariable(String name, String value) {
		publishedVariables.put(name, value);
	}
}
