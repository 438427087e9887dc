/*
 * Traces a JAX-WS client call. startTrace registers the call's resource as a component, and
 * finishTrace checks whether the call threw. On a fault it flags an error snapshot with the fault
 * text, notes a boundary error and adds one to an interval counter, then removes the component
 * that startTrace added.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.weblogic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.properties.AttributeListing;

public class JaxWSClientFaultTracer extends ASingleInstanceTracerFactory
{    
    public JaxWSClientFaultTracer(
            final IAgent theAgent, 
            final AttributeListing theMetricInfo, 
            final ProbeIdentification theID, 
            final Object theSampledObject)
    {
        super(theAgent, theMetricInfo, theID, theSampledObject);
    } 
    
    public void ITracer_startTrace(int theTraceNdx, InvocationData theData)
    {
        // The call's resource is its component until finishTrace removes it.
        getComponentTracer().addComponent(formatParameterizedResource(theData));
    }

    public void ITracer_finishTrace(int theTraceNdx, InvocationData theData)
    {
        WSMUtils.getLogger().debug("START:JaxWSClientFaultTracer.ITracer_finishTrace()");
        try
        {  
            // check whether the invocation threw an exception
            final boolean isFault = theData.hasInvocationThrownException();
            
            WSMUtils.getLogger().debug("JaxWsClientFaultTrace::fault " + isFault);
            // This is the same formatting used in startTrace, so removeComponent below receives
            // the same string that was added.
            final String component = formatParameterizedResource(theData);

            if (isFault)
            {
                // obtain incoming soap fault from host application
                // fault within a thrown exception
                final Throwable objInvocationError = theData.getInvocationThrownException();
                Throwable errCause = objInvocationError.getCause();
                
                String strErrorMessage = "";
                    
                // The cause's message is preferred. For example, a wrapper exception whose cause
                // says "Invalid input" yields "SOAP Fault:: Invalid input". Without a cause, the
                // wrapper's own message is used.
                if (errCause != null)
                    strErrorMessage = errCause.getMessage();
                else
                    strErrorMessage = objInvocationError.getMessage();
                
                //prepend message to indicate it as a SOAP fault
                String faultMessage = "SOAP Fault:: " + strErrorMessage;
                
                WSMUtils.getLogger().debug("JaxWSClientFaultTracer::faultMessage:" + faultMessage);

                // flag incoming soap fault to error snapshots
                boolean errSnap = ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(faultMessage);
                WSMUtils.getLogger().debug("JaxWSClientFaultTracer::errSnap:" + errSnap);
                
                // The error counter is keyed by the parameterized name, while the component uses
                // the parameterized resource, and the two can differ.
                final String name = formatParameterizedName(theData);
                getAgent().IAgent_getComponentTracer().noteBoundaryError();
                // Adds one error for this interval under that name.
                getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(name).ILongIntervalCounterDataAccumulator_addSingleIncident();
            }
            // Pairs with the addComponent call in startTrace.
            getComponentTracer().removeComponent(component);
        }
        catch (Exception e)
        {
            // Exceptions are logged at debug level only and do not propagate to the traced call.
            WSMUtils.getLogger().debug("JaxWSClientFaultTracer exception: " + WSMUtils.dumpStackTrace(e));
        }  
        WSMUtils.getLogger().debug("END:JaxWSClientFaultTracer.ITracer_finishTrace()");
    }
 
    /*
     * @see com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory#ITracerFactory_getReentrancyLevel()
     */
    public ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
        // No reentrancy tracking is requested.
        return ReentrancyLevel.kNone;
    }

    /*
     * @see com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory#ITracerFactory_isShutoff()
     */
    public boolean ITracerFactory_isShutoff()
    {
        // This tracer never reports itself as shut off.
        return false;
    }
}
