package com.drarara.xdi.engine.common.exceptions;

/**
 * Stand-in for the xDI engine's exception (the engine is the host, not rebuilt here).
 */
public class EngineExceptionI extends Exception {

	private static final long serialVersionUID = 1L;

	public EngineExceptionI(String message) {
		super(message);
	}

	public EngineExceptionI(String message, Throwable cause) {
		super(message, cause);
	}
}
