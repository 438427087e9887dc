/*
 * Supplies the fault text for an asynchronous SOAP fault to the shared fault-reporting tracer. The
 * text comes from the cause of the callback's error parameter, and only when the JAX-WS context
 * map flags a fault.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.weblogic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.JAXWSUtils;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.errors.SoapFaultReportingTracer;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class AsyncFaultTracer extends SoapFaultReportingTracer
{
    public AsyncFaultTracer(
            final IAgent theAgent, 
            final AttributeListing theMetricInfo, 
            final ProbeIdentification theID, 
            final Object theSampledObject)
    {
        super(theAgent, theMetricInfo, theID, theSampledObject);
    }
    
    /**
     * Returns the cause's message when the fault flag is true and an error parameter exists. It
     * returns an empty string otherwise and null if any Exception occurs.
     */
    protected String getFaultMessage(InvocationData theData) 
    {
        String faultMessage = "";
        
        try
        {
            // obtain invocation data
            Throwable objError = (Throwable)theData.getInvocationParameterAsObject(1);
            
            Map mapResponseCtx = JAXWSUtils.get();
            
            Boolean objSoapFaultExists = (Boolean)mapResponseCtx.get("com.dorratra.message.fault");
            
            // The null check comes before unboxing, so a missing flag counts as no fault.
            if (objSoapFaultExists != null && objSoapFaultExists && objError != null) 
            {
                //cause contains real message so set its cause message into message
                faultMessage = objError.getCause().getMessage();
                
                WSMUtils.getLogger().debug("AsyncFaultTracer::FAULT CAUSE:" + faultMessage);
            }
            
            return faultMessage;
        } catch (Exception e)
        {
            // this tracer should not affect normal application logic
            WSMUtils.handleError(getAgent(), e.getMessage(), e);
            return null;
        }
    }
    
    /*
     * @see com.dorratra.powerpack.webservices.extension.agent.errors.SoapFaultReportingTracer#getTitle()
     */
    protected String getTitle()
    {
        // The title is the simple class name, "AsyncFaultTracer".
        return AsyncFaultTracer.class.getSimpleName();
    }
}
