/*
 * Copies per-request values from a JAX-WS packet's invocation properties into the request context
 * map returned by JAXWSUtils.get() when the traced method starts. It reads the properties through
 * the packet's public invocationProperties field, copies five keys unchanged and adds the fault
 * flag of the packet's message. Finishing the trace does nothing, the factory never reports itself
 * shut off, and any failure is printed and swallowed.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.weblogic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.powerpack.webservices.JAXWSUtils;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.util.Map;

public class PacketInvocationPropsDumpTracer extends ASingleInstanceTracerFactory {

	public PacketInvocationPropsDumpTracer(IAgent agent,
			AttributeListing parameters,
			ProbeIdentification theProbeIdentification,
			Object theTracedObjectTemplate) {
		super(agent, parameters, theProbeIdentification, theTracedObjectTemplate);
	}

	public void ITracer_finishTrace(int theTracerIndex, InvocationData theData) {
	}

	public void ITracer_startTrace(int theTracerIndex, InvocationData theData) {
		try {
		// Argument 0 must be the packet; a null, or a class without a public invocationProperties
		// field, throws before anything is copied.
		Object objPacket = theData.getInvocationParameterAsObject(0); 	 // this is JAX-WS Packet
		Field fldInvocation = objPacket.getClass().getField("invocationProperties");
		Map invocationProps = (Map)fldInvocation.get(objPacket);
		
		// copy the request attributes from the packet's invocation properties into the request context
		Map mapRequestContext = JAXWSUtils.get();
		// A missing key is copied as a null value, so the target map must accept nulls; a value
		// already stored under the same key is replaced.
		mapRequestContext.put("wily.jaxws.client.namespace", invocationProps.get("wily.jaxws.client.namespace"));
		mapRequestContext.put("wily.jaxws.client.operationname", invocationProps.get("wily.jaxws.client.operationname"));
		mapRequestContext.put("javax.xml.ws.service.endpoint.address", invocationProps.get("javax.xml.ws.service.endpoint.address"));
		mapRequestContext.put("wily.request.startTime", invocationProps.get("wily.request.startTime"));		
		mapRequestContext.put("wily.request.threadId", invocationProps.get("wily.request.threadId"));
		
		Object msg = WSMUtils.invokeMethodOnObject(objPacket, "getMessage");
		Boolean isFault = ((Boolean ) WSMUtils.invokeMethodOnObject(msg, "isFault"));           // uses isFault method in JAX-WS message object
		// The flag is stored boxed with no unboxing, so a null from isFault goes into the map as
		// null instead of throwing; a failure here can leave the five keys above already copied.
		mapRequestContext.put("com.dorratra.message.fault", isFault);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}

}
