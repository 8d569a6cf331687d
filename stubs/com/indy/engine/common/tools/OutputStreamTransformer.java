package com.indy.engine.common.tools;

/**
 * Stand-in for the xDI engine's type (the engine is the host, not rebuilt here).
 */
public interface OutputStreamTransformer {

	/**
	 * Counts what a component did, by statistic name
	 */
	interface StatisticHandler {
		void handle(String name, Long count);
	}
}
