package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery;

public abstract class MQDiscoveryLock {

	private MQDiscoveryLock() {
	}
	
	/**
	 * Shared object for other code to synchronize on; its value has no meaning.
	 */
	public static final Integer LOCKOBJECT = new Integer(2);
}
