package com.indy.engine.core;

/**
 * Stand-in for the xDI engine's secret service (the engine is the host, not rebuilt here).
 */
public interface ISecretService {

	String decryptString(String text);

	String encryptString(String text);
}
