package com.dorratra.powerpack.webservices;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-thread map that carries the JAX-WS request attributes (wily.jaxws.client.*,
 * wily.request.startTime, com.dorratra.message.fault) from one tracer to the next on the same
 * thread.
 */
public class JAXWSUtils {

	/**
	 * Each thread gets its own map on its first get(), so attributes set while one request runs on
	 * a thread are never seen by another thread.
	 */
	private static ThreadLocal<Map> sContext = new ThreadLocal<Map>() {
		protected Map initialValue() {
			return new HashMap();
		}
	};

	public static Map get() {
		return sContext.get();
	}
}
