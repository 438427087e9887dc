/*
 * When a probed server invocation finishes, saves the cause of the exception it threw into the
 * invocation's property map under a fixed key. Other tracers can then read the real error for SOAP
 * fault reporting. startTrace does nothing.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.weblogic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.util.Map;

public class InvokerFaultTracer extends ASingleInstanceTracerFactory
{
    public InvokerFaultTracer(
            final IAgent theAgent, 
            final AttributeListing theMetricInfo, 
            final ProbeIdentification theID, 
            final Object theSampledObject)
    {
        super(theAgent, theMetricInfo, theID, theSampledObject);
    } 
    
    //dummy
    public void ITracer_startTrace(int theTraceNdx, InvocationData theData) {}
    
    /**
     * Examines incoming soap fault from the invocation and retrieves the real error
     * for soap fault reporting
     */
    public void ITracer_finishTrace(int theTraceNdx, InvocationData theData)
    {
        WSMUtils.getLogger().debug("START:InvokerFaultTracer.ITracer_finishTrace()");
        
        try
        {
            // obtain invocation data
            Throwable error = theData.getInvocationThrownException();
            
            // obtain invocation data
            final Object objPacket = theData.getInvocationParameterAsObject(0);
            // getField only finds public fields, so the first parameter's runtime class must
            // expose a public "invocationProperties" map. Otherwise the lookup fails and is
            // handled below.
            final Field fldInvocation = objPacket.getClass().getField("invocationProperties");     
            final Map invocationProps = (Map)fldInvocation.get(objPacket);                    
            
            // obtain pre-existing error if it exists
            Throwable objInvocationError = (Throwable)invocationProps.get("com.dorratra.jaxws.weblogic.server.error");
            
            if(error != null)
            {
                // The first stored error wins, and later invocations on the same property map do
                // not overwrite it. What is stored is the thrown exception's cause, not the
                // exception itself.
                if (objInvocationError == null)
                {
                    invocationProps.put("com.dorratra.jaxws.weblogic.server.error", error.getCause());
                }
               
                Throwable errCause = error.getCause();
                WSMUtils.getLogger().debug("InvokerFaultTracerError END PRINT:" + errCause.getMessage());
            }
        }
        catch (Exception e)
        {
            WSMUtils.handleError(getAgent(), e.getMessage(), e);
        }
        
        WSMUtils.getLogger().debug("END:InvokerFaultTracer.ITracer_finishTrace()");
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
