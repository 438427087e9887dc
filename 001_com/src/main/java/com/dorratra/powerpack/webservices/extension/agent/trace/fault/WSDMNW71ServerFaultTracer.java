package com.dorratra.powerpack.webservices.extension.agent.trace.fault;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.errors.SoapFaultReportingTracer;
import com.dorratra.util.properties.AttributeListing;

/**
 * The Class WSDMNW71ServerFaultTracer.
 */
public class WSDMNW71ServerFaultTracer extends SoapFaultReportingTracer {

	/**
	 * Constructor.
	 *
	 * @param theAgent the agent
	 * @param theParameters the parameters
	 * @param theProbeIdentification the probe identification
	 * @param theSampleTracedObject the sample traced object
	 */
	public WSDMNW71ServerFaultTracer(IAgent theAgent, AttributeListing theParameters,
			ProbeIdentification theProbeIdentification, Object theSampleTracedObject) {
		super(theAgent, theParameters, theProbeIdentification, theSampleTracedObject);

	}

	protected String getFaultMessage(InvocationData theData) {
		try {
            WSMUtils.getLogger().debug("WSDMNW71ServerFaultTracer: Fault Finish Trace");
		    String lFaultString = null;
		    // fetch the provider context
		    Object lProviderContextHelperImplObj = theData.getInvocationParameterAsObject(0);
		    // The first invocation parameter is the provider context helper, and the dynamic
		    // context is read from it.
		    Object lDynamicContextObj = WSMUtils.invokeMethodOnObject(lProviderContextHelperImplObj, "getDynamicContext");

		    // fetch the classloader on which NW JAXRPC WSDM Interceptor classes are loaded
		    ClassLoader lWilyCL = WSMUtils.getWilyClassLoader();
		    // If server is not able to load RPE util classes, it implies server is still not ready
		    if (lWilyCL == null) {
                // Until the runtime environment exists, the tracer reports no fault.
                WSMUtils.getLogger().debug("Ignore WSDMNW71ServerFaultTracer invocation before RuntimeProcessingEnvironment is created");
		        return null;
		    }
		    // get the WSDM transaction id from the provider context
		    Object lWSDMTransIdObj = WSMUtils.invokeMethodOnObject(lDynamicContextObj, "getProperty",
		        new Class[]{String.class}, new Object[]{"WSDM_TRANSID"});

		    // There is no null check on the transaction object here, unlike the client tracers.
		    // Any resulting exception is handled by the catch.
		    Object lFaultInfo = WSMUtils.invokeMethodOnObject(lWSDMTransIdObj, "getFaultInfo");

		    if (lFaultInfo != null) {
		        lFaultString = (String) WSMUtils.invokeMethodOnObject(lFaultInfo, "getFaultString");
		    }
		    return lFaultString;
		} catch (Throwable t) {
		    // Failures are logged and turned into null, so no fault is reported and nothing is
		    // thrown.
		    if (logger != null) {
		        logger.warn("WSDMNW71ServerFaultTracer getSoapFaultMessage failed:" + t, t);
		    }
		    return null;
		}
	}


	protected String getTitle() {
		return "WSDMNW71ServerFaultTracer";
	}

}
