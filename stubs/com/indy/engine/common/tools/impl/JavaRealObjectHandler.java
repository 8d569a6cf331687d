package com.indy.engine.common.tools.impl;

import com.indy.engine.common.tools.OutputStreamTransformer;

/**
 * Stand-in for the xDI engine's type (the engine is the host, not rebuilt here):
 * a component that the engine initializes, then hands each object to.
 */
public interface JavaRealObjectHandler<O, M> {

	void init(M metadata, JavaObjectHandler.InitHandler handler) throws Exception;

	void handleObject(O object, M metadata, OutputStreamTransformer.StatisticHandler handler) throws Exception;
}
