package com.dorratra.introscope.agent.servletheaderdecorator.common;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

/**
 * Abstract base for simple tracers: not reentrant, never shut off, and with empty
 * start and finish trace methods.
 */
public abstract class PPSimpleTracer extends PPAbstractTracer {

	/**
	 * Hides the base class's kstTracerName; the static helpers in the base class still report
	 * under "PPAbstractTracer".
	 */
	public static final String kstTracerName = "PPSimpleTracer";
	public String getTracerName() {
		return kstTracerName;
	}

  /**
   * Constructor just simply calls the super class's constructor
   *
   * @param agent (IAgent) the Agent Interface
   * @param attributes (AttributeListing) any attributes associated with the probe point
   * @param identification (ProbeIdentification) identification information about the probe
   * @param context (Object) passed on to the super class
   */
  public PPSimpleTracer(final IAgent agent, final AttributeListing attributes,
      final ProbeIdentification identification, final Object context) throws AgentNotAvailableException{
    super(agent, attributes, identification, context);
  }
  
  // The following methods do nothing for PPSimpleTracer ------

  public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
    // No reentrancy level is requested for subclasses unless they override this.
    return ReentrancyLevel.kNone;
  }

  /**
   * This tracer is never shut off.
   */
  public boolean ITracerFactory_isShutoff() {
    // Always false, so the agent never disables tracers built on this class.
    return false;
  }

  /**
   * Nothing to do at trace start.
   *
   * @param iStartIndex
   * @param invocationData
   */
  public void ITracer_startTrace(int iStartIndex, InvocationData invocationData) {
    // empty
  }

  /**
   * Nothing to do at trace finish.
   *
   * @param iFinishIndex
   * @param invocationData
   */
  public void ITracer_finishTrace(int iFinishIndex, InvocationData invocationData) {
    // empty
  }

  // ------ end of uninteresting methods

}
