/*
 * Blame-point tracer for web service calls that adds a SOAP fault counter to the standard blame
 * metrics. At trace start it registers itself as the parameter callback, and
 * IInvocationDataParameterCallback_addParameters fills namespace and operation name from values
 * stored on the InvocationData. constructTransactionElement builds the shared repositories, groups
 * their metrics with the faults metric and hands everything to FaultFeature. Downstream errors and
 * faults are subscribed only when the probe has a service parameter, while stalls are always
 * subscribed.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.FaultFeature;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.AAgentMetricArray;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ISharedElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure2;
import com.dorratra.introscope.agent.trace.hc2.AverageMetricGathererWrapper;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.CountMetricGathererWrapper;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.powerpack.webservices.KConstants;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebServiceBlamePointTracer extends BlamePointTracer implements IInvocationDataParameterCallback, KConstants
{

protected boolean subscribeToDownstreamErrors()
{
	if(isServiceContext())
	{
		return true;
	}
	else
	{
		return false;
	}
}

protected boolean subscribeToDownstreamStalls()
{
	return true;
}

protected boolean subscribeToDownstreamFaults()
{
	if(isServiceContext())
	{
		return true;
	}
	else
	{
		return false;
	}
}

/**
 * Taken from the agent in the constructor; each debug call here checks it for null and for debug
 * level first.
 */
private IModuleFeedbackChannel logger = null;
private static final String kServiceTag = "service";
private static final String faultsAttrSuffix = ":SOAP Faults Per Interval";

public WebServiceBlamePointTracer(IAgent agent, com.dorratra.util.properties.AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sample)
{
	super(agent, attributeListing, probeIdentification, sample);
	logger= agent.IAgent_getModuleFeedback();
}

@Override
public void ITracer_startTrace(int tracerIndex, InvocationData data)
{
	// The callback is registered before the standard blame-point start runs.
	data.setParameterCallback(this);
	doStartBlamePointTrace(tracerIndex, data);
}

/**
 * Any non-null value of the "service" parameter makes this probe a service context.
 */
protected boolean isServiceContext()
{
	if(getParameter(kServiceTag) != null)
	{
		return true;
	}
	else
	{
		return false;
	}
}

public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters)
{

	String nameSpace = (String)data.get("com.dorratra.powerpack.webservices.trace.NamespaceKey");
	String serviceName = (String)data.get("com.dorratra.powerpack.webservices.trace.ServiceNameKey");
	String operationName = (String)data.get("com.dorratra.powerpack.webservices.trace.OperationNameKey");
	
	// A missing or empty operation name falls back to the probed method name, e.g. a probe on
	// processOrder reports operationname processOrder.
	if(operationName == null || operationName.length() == 0) {
		if (logger != null && logger.isDebugEnabled())
			logger.debug("WebServiceBlamePointTracer:ITracer_startTrace : operationname is null, using method name");
		operationName = data.getProbeInformation().getProbeIdentification().getProbeMethodName();
	}
	if (logger != null && logger.isDebugEnabled())
	{
		logger.debug("WebServiceBlamePointTracer : namespace" + nameSpace);
		logger.debug("WebServiceBlamePointTracer : serviceName" + serviceName);
		logger.debug("WebServiceBlamePointTracer : operationName" + operationName);
	}
	
	// add parameters to this trace; a namespace, if present, replaces the service name
	if(serviceName != null && serviceName.length() > 0)
	{
		// Example: serviceName "Orders" with no namespace gives namespace "Orders"; adding
		// namespace "urn:x" makes the second put overwrite it with "urn:x".
		parameters.put("namespace", serviceName);
	}

	if(nameSpace != null && nameSpace.length() > 0)
	{
		parameters.put("namespace", nameSpace);
	}
	if (operationName != null && operationName.length() > 0)
	{
		parameters.put("operationname",(String)operationName);
	}

	
}

protected AgentMetric[] createFaultsMetric(String formattedMetricName)
{
	int metricType = 8194;
	// Returns a one-element array so the faults metric is handled like the other metric arrays.
	AgentMetric metric = getDataAccumulatorFactory().safeGetMetricOfType(formattedMetricName,
			metricType,
			"Invalid Names:Invalid name given for a long interval counter metric");
	return new AgentMetric[]{metric};
}

/**
 * For component "Orders|submit" this gives "Orders|submit:SOAP Faults Per Interval"; a null
 * component gives null.
 */
protected String getFormattedMetricName(String componentName){
	String formattedMetricName = null;
	if(componentName != null)
	{
	    formattedMetricName = componentName + faultsAttrSuffix;
	}
	return formattedMetricName;
}


/**
 * The timer, per-interval and, when forced, stall and error repositories go into the metrics map
 * keyed by repository. The concurrency repository and the faults metric are passed separately. All
 * metrics, at most six, are also registered as one metric group under metricName.
 */
protected WilyTransactionElement constructTransactionElement(Object key, String metricName, int blameStatus,
		boolean isStartTrace, ITransactionElement parent, IBlameTransactionElement previous,
		IBlameTransactionElement start, ProbeInformation info)
{
	Map metrics= new HashMap(5);
	IRepository concurrentSds = null;
	IRepository existingSds = null;
	IRepository timerSds = null;
	IRepository stallSds = null;
	IRepository errorsSds = null;
	IRepository perIntervalSds = null;

	List metricsForGrouping= new ArrayList(6);

	// get your agent metric array
	AgentMetric[] concurrentMetric = createConcurrentInvocationMetric(getConcurrentInvocationMetricName(metricName));

	concurrentSds = getSharedRepositoryNoSharedStructure(false);

	// then before adding this to the metricstore, use WilyTransactionStructure.putIntoGlobalGathererIfAbsent
	existingSds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(concurrentMetric), concurrentSds);
	if (existingSds != null)
		concurrentSds = existingSds;

	metricsForGrouping.add(concurrentMetric[0]);

	// get your agent metric array
	AgentMetric[] timerMetric = createTimerMetric(getTimerMetricName(metricName));
	AverageMetricGathererWrapper timerWrapper = AverageMetricGathererWrapper.getFactory(true);

	// use that when you need to put a new map in to the metricstore.
	timerSds = getSharedRepository(timerWrapper);
	metrics.put(timerSds, timerMetric);

	metricsForGrouping.add(timerMetric[0]);

	AgentMetric[] perIntervalMetric = createPerIntervalMetric(getPerIntervalMetricName(metricName));
	// Per-interval and error counts use a count wrapper created with shouldBeConsumedOnRead true;
	// the concurrency and stall repositories use the no-shared-structure variant with false.
	perIntervalSds = getSharedRepository(true);
	metrics.put(perIntervalSds, perIntervalMetric);

	metricsForGrouping.add(perIntervalMetric[0]);

	// Without forced standard blame metrics, the stall and error repositories stay null when
	// passed to FaultFeature.
	if (shouldForceStandardBlameMetrics()) {
		AgentMetric[] stallMetric = createStallsMetric(getStallsMetricName(metricName));
		stallSds = getSharedRepositoryNoSharedStructure(false);
		metrics.put(stallSds, stallMetric);

		metricsForGrouping.add(stallMetric[0]);

		AgentMetric[] errorMetric = createErrorsMetric(getErrorsMetricName(metricName));
		errorsSds = getSharedRepository(true);
		metrics.put(errorsSds, errorMetric);

		metricsForGrouping.add(errorMetric[0]);
	}

	// The faults metric joins the group but not the metrics map.
	AgentMetric[] faultMetric = createFaultsMetric(getFormattedMetricName(metricName));
	metricsForGrouping.add(faultMetric[0]);

	getAgent().IAgent_getMetricRecordingAdministrator().addMetricGroup(metricName, metricsForGrouping);

	return FaultFeature.createFaultedBlameTransactionElement(key, metricName, blameStatus, true,
			parent, previous, start, metrics, timerSds, perIntervalSds, concurrentSds,
			errorsSds, stallSds, info, faultMetric, subscribeToDownstreamErrors(),
			subscribeToDownstreamStalls(), subscribeToDownstreamFaults(), 8L);
}


/**
 * Wraps a count gatherer whose consume-on-read behaviour follows the flag in a new
 * SharedDataStructure2.
 */
private IRepository getSharedRepository(boolean shouldBeConsumedOnRead)
{
	CountMetricGathererWrapper wrapper= CountMetricGathererWrapper.getFactory(shouldBeConsumedOnRead);
	return new SharedDataStructure2(wrapper);
}

private IRepository getSharedRepository(ISharedElement wrapper)
{
	return new SharedDataStructure2(wrapper);
}

}
