/*
 * Holds a shared Integer lock object; the private constructor prevents instances.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake;

public abstract class HandshakeNotifier {

	private HandshakeNotifier() {
	}
	
	public static final Integer LOCKOBJECT = new Integer(2);
}
