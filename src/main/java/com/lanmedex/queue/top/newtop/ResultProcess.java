/*
 * Callback taking a map of results; Test implements it and passes itself to a TopCollection.
 */
package com.lanmedex.queue.top.newtop;

import java.util.Map;

public interface ResultProcess {

	public void dealMapResult(Map<Object, Object> result);
}
