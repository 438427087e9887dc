package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake;

import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery.MQDiscoveryConstants;
import com.dorratra.util.feedback.Module;

/**
 * Constants of the handshake with the MQMonitor agents: those it shares with the discovery (start
 * markers, delimiter, retry interval) and its own log module.
 */
public interface HandshakeConstants extends MQDiscoveryConstants {

	//properties local to the handshake code
	Module handshakeModule = new Module("MQHandshake");
}
