package com.dorratra.powerpack.webservices.extension.agent.trace.fault;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.errors.SoapFaultReportingTracer;
import com.dorratra.util.properties.AttributeListing;

/**
 * The Class WSDMNW71ClientFaultTracer.
 */
public class WSDMNW71ClientFaultTracer extends SoapFaultReportingTracer {

	/**
	 * Constructor.
	 *
	 * @param theAgent the agent
	 * @param theParameters the parameters
	 * @param theProbeIdentification the probe identification
	 * @param theSampleTracedObject the sample traced object
	 */
	public WSDMNW71ClientFaultTracer(IAgent theAgent, AttributeListing theParameters,
			ProbeIdentification theProbeIdentification, Object theSampleTracedObject) {
		super(theAgent, theParameters, theProbeIdentification, theSampleTracedObject);

	}

	protected String getFaultMessage(InvocationData theData) {
		try {
		    String lFaultMessage = null;
		    WSMUtils.getLogger().debug("WSDMNW71ClientFaultTracer: Fault Finish Trace");
		    // The third invocation parameter is treated as the client configuration context, and
		    // its dynamic context holds the properties.
		    Object lClientCongurationContextObj = theData.getInvocationParameterAsObject(2);
		    Object lDynamicContextObj = WSMUtils.invokeMethodOnObject(lClientCongurationContextObj, "getDynamicContext");

		    // fetch the classloader on which NW JAXRPC WSDM Interceptor classes are loaded
		    ClassLoader lWilyCL = WSMUtils.getWilyClassLoader();
		    // If Client is not able to load RPE util classes, it implies client is still not ready
		    if (lWilyCL == null) {
                // The dynamic context is already looked up at this point, but when the classloader
                // is null the method returns null, which means no fault.
                WSMUtils.getLogger().debug("Ignore WSDMNW71ClientFaultTracer invocation before RuntimeProcessingEnvironment is created");
		        return null;
		    }

		    Object lWSDMTransIdObj = WSMUtils.invokeMethodOnObject(lDynamicContextObj, "getProperty",
		        new Class[]{String.class}, new Object[]{"WSDM_TRANSID"});
		    // if WSDM transaction object could be found
		    Object lFaultInfo = null;
		    // A missing transaction object or fault info leaves the message null, so nothing is
		    // reported.
		    if (lWSDMTransIdObj != null) {

		        lFaultInfo = WSMUtils.invokeMethodOnObject(lWSDMTransIdObj, "getFaultInfo");
		    }
		    // if FaultInfo object could be found
		    if (lFaultInfo != null) {
		        lFaultMessage = (String) WSMUtils.invokeMethodOnObject(lFaultInfo, "getFaultString");
		    }
		    return lFaultMessage;


		} catch (Throwable t) {
		    // Any exception, including a failed cast or failed reflection, is logged when possible
		    // and becomes null rather than being thrown to the agent.
		    if (logger != null) {
		        logger.warn("WSDMNW71ClientFaultTracer getSoapFaultMessage failed:" + t, t);
		    }
		    return null;
		}
	}

	protected String getTitle() {
		return "WSDMNW71ClientFaultTracer";
	}

}
