package com.dorratra.powerpack.webservices.extension.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.properties.AttributeListing;

/**
 * Counterpart of FaultReportingTracer for JAX-WS: counts faults in the returned packet.
 */
public class JaxWsFaultTracer extends ASingleInstanceTracerFactory {

  
  /**
   * JaxWsFaultTracer constructor.
   */
  public JaxWsFaultTracer(IAgent agent, AttributeListing parameters, ProbeIdentification weavedMethodInformation, Object sampleTracedObject)
  {
    // No per-tracer state; the counter is looked up by name on each fault.
    super(agent, parameters, weavedMethodInformation, sampleTracedObject);
  }

  
/**
 * Nothing to do on entry; the fault is read from the return value.
 */
public void ITracer_startTrace(int index, InvocationData invocationData) {}
  
  /**
   * ITracerFactory.getReentrancyLevel - disable reentrancy checking.
   */
  public ReentrancyLevel ITracerFactory_getReentrancyLevel() 
  {
    // Reentrancy checking is off, so nested calls are each traced.
    return ReentrancyLevel.kNone;
  }

  /**
   * ITracerFactory.isShutoff - return false.
   */
  public boolean ITracerFactory_isShutoff() { return false; }

  /**
   * Counts the fault if the returned message is one.
   */
  
public void ITracer_finishTrace(int index, InvocationData invocationData) {
	  WSMUtils.getLogger().debug("START:JaxWsFaultTracer.ITracer_finishTrace()");
	    
	  try {
		  //Call the BlameTechnology to built the formatted metric name.
		  String component = formatParameterizedName(invocationData);
		  // A null return value or one lacking these methods throws inside the try and is logged
		  // at info, so no fault is counted.
		  Object objPacket = invocationData.getInvocationReturnValueAsObject(); // this is Packet.java, need to get Message from it
		  Object msg = WSMUtils.invokeMethodOnObject(objPacket, "getMessage");
		  // Unboxing fails if isFault returns null; that is also caught below.
		  boolean isFault = (Boolean)WSMUtils.invokeMethodOnObject(msg, "isFault");
			if(isFault){
				WSMUtils.getLogger().debug("Has FAULT:" + component);
				// The metric name is the formatted component name itself, with no suffix added.
				ILongIntervalCounterDataAccumulator accumErrorCnt = getAgent().IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(component);
				accumErrorCnt.ILongIntervalCounterDataAccumulator_addSingleIncident();
			}
			
	  } catch(Exception e) {
		  WSMUtils.getLogger().info("JAXWSFaultTracer Error " + WSMUtils.dumpStackTrace(e));
	  }
	  WSMUtils.getLogger().debug("END:JaxWsFaultTracer.ITracer_finishTrace()");
}
}
