/*
 * Reports SOAP faults of WebSphere asynchronous web service client calls as errors and counts
 * them. Start marks the call's parameterized resource as an active component of the agent's
 * component tracer. Finish checks the call's Axis message context for a fault and flags an error
 * with the fault text taken from the first argument. If a snapshot was taken, it notes a boundary
 * error and adds one incident to an interval counter named after the call. It then removes the
 * component again. Exceptions inside finish are logged, not thrown.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.websphere;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

/**
 * ClientAsyncFaultTracer - Report Web Services normal faults to error panel.
 */
public class ClientAsyncFaultTracer extends ASingleInstanceTracerFactory {
   /**
    * Module feedback channel taken from the agent and used for all logging in this tracer.
    */
   protected final IModuleFeedbackChannel logger;
   private DataAccumulatorFactory factory;
   
   /**
    *  Instantiate the Client Async Fault Tracer.
    *  
    * @param agent                 Agent
    * @param parameters            The attribute listing
    * @param probe                 The ProbeIdentification
    * @param sampleTracedObject    Traced Object
    */
   public ClientAsyncFaultTracer(final IAgent agent, 
                                   final AttributeListing parameters, 
                                   final ProbeIdentification probe, 
                                   final Object sampleTracedObject) {
      super(agent, parameters, probe, sampleTracedObject);
      logger = agent.IAgent_getModuleFeedback();
   }

   /**
    * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_finishTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
    */
   public void ITracer_finishTrace(final int tracerIndex, final InvocationData data) {
      if (logger.isDebugEnabled()) logger.debug("START:ClientAsyncFaultTracer.ITracer_finishTrace()");

      try {
         // The first invocation argument is the Throwable of the failed call, and its toString
         // becomes the fault text.
         final Throwable error = (Throwable)data.getInvocationParameterAsObject(0);
         
         final Object objCoreMessageContext = data.getInvocationParameterAsObject(1);
         // The second argument is a message context that wraps the Axis message context; only the
         // Axis context is asked whether a fault occurred.
         final Object objAxisMessageContext = WSMUtils.invokeMethodOnObject(objCoreMessageContext, "getAxisMessageContext");
         if (logger.isDebugEnabled()) logger.debug("objAxisMessageContext:" + objAxisMessageContext);
         
         final Boolean isFault = (Boolean)WSMUtils.invokeMethodOnObject(objAxisMessageContext, "isFault");
         // A null result from isFault counts the same as false, so no fault is reported.
         if (isFault != null && isFault.booleanValue()) {
            final String faultMessage = "SOAP Fault:: " + error.toString();
            // The boundary error and counter are recorded only when this call reports that an
            // error snapshot was taken.
            final boolean errSnap = ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(faultMessage);
            if (errSnap) {
               try {
                  final String name = formatParameterizedName(data);
      
                  getAgent().IAgent_getComponentTracer().noteBoundaryError();
                  // Each reported fault adds one incident to the interval counter keyed by the
                  // parameterized name of this call.
                  getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(name).ILongIntervalCounterDataAccumulator_addSingleIncident();
               } catch (ESEException eseFault) {
                  // An ESEException here means the metric name already exists with another metric
                  // type.
                  Assertion.wilyFail("Metric type conflict");
               }
                
            }
         }

         final String component = formatParameterizedResource(data);
         // Removes the component added in ITracer_startTrace, using the same parameterized
         // resource name so the add and the remove match.
         getComponentTracer().removeComponent(component);
      } catch (Exception exFault) {
         logger.error(exFault);
      }
      
      logger.debug("END:ClientAsyncFaultTracer.ITracer_finishTrace()");
   }

   /**
    * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_startTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
    */
   public void ITracer_startTrace(final int tracerIndex, final InvocationData data) {
      final String component = formatParameterizedResource(data);
      // Paired with the removal in finish, which formats the same resource name from the
      // invocation data.
      getComponentTracer().addComponent(component);
   }

   /**
    * @see com.dorratra.introscope.agent.trace.ITracerFactory#ITracerFactory_getReentrancyLevel()
    */
   public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
      return ReentrancyLevel.kNone;
   }

   /**
    * @see com.dorratra.introscope.agent.trace.ITracerFactory#ITracerFactory_isShutoff()
    */
   public boolean ITracerFactory_isShutoff() {
      // Always false, so the tracer never reports itself as shut off.
      return false;
   }

}
