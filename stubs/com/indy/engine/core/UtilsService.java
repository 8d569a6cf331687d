package com.indy.engine.core;

/**
 * Stand-in for the xDI engine's services (the engine is the host, not rebuilt here):
 * no secret store here, so texts are given back as they are.
 */
public final class UtilsService {

	private static final ISecretService SECRET_SERVICE = new ISecretService() {
		@Override
		public String decryptString(String text) {
			return text;
		}

		@Override
		public String encryptString(String text) {
			return text;
		}
	};

	private UtilsService() {
	}

	public static ISecretService getSecretService() {
		return SECRET_SERVICE;
	}
}
