/* Stand-in for the APM agent's hc2 BackendTracer (host class): a backend blame point. */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.properties.AttributeListing;

/* The call's component name is the one the agent set (from the directive's name formatter), else its formatted name;
   the element made at start is the call's start cursor; metrics are AgentMetric names with the agent's usual suffixes.
   Standard blame metrics are forced when the agent property kForceStandardBlameMetricsKey is true. */
public abstract class BackendTracer extends ASingleInstanceTracerFactory
{
	public static final String kForceStandardBlameMetricsKey = "introscope.agent.forceStandardBlameMetrics";

	private static final ThreadLocal<IBlameTransactionElement> sCurrentBlamePoint = new ThreadLocal<IBlameTransactionElement>();

	public BackendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
		if (data.getComponentNameAt(tracerIndex) == null)
		{
			data.setComponentNameAt(formatParameterizedName(data), tracerIndex);
		}
		ITransactionElement element = getElementOnStartTrace(data.getInvocationObject(), tracerIndex, data, sCurrentBlamePoint.get());
		sCurrentBlamePoint.set((IBlameTransactionElement) element);
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
		IBlameTransactionElement element = (IBlameTransactionElement) data.getStartCursorAt(tracerIndex);
		getElementOnEndTrace(data.getInvocationObject(), tracerIndex, data, element.getPreviousBlamePoint());
		sCurrentBlamePoint.set(element.getPreviousBlamePoint());
	}

	public ITransactionElement getElementOnStartTrace(Object invocationTracedObject, int tracerIndex, IStackElement stackElement, ITransactionElement parent)
	{
		InvocationData data = (InvocationData) stackElement;
		IBlameTransactionElement before = (IBlameTransactionElement) parent;
		WilyTransactionElement element = new WilyTransactionElement(data.getComponentNameAt(tracerIndex), before);
		data.setStartCursorAt(element, tracerIndex);
		if (before != null)
		{
			createCalledMetrics(tracerIndex, data, element, before);
		}
		return element;
	}

	public ITransactionElement getElementOnEndTrace(Object invocationTracedObject, int tracerIndex, IStackElement stackElement, ITransactionElement parent)
	{
		return (ITransactionElement) ((InvocationData) stackElement).getStartCursorAt(tracerIndex);
	}

	/** Metrics of this backend as called from the blame point before it. */
	protected void createCalledMetrics(int tracerIndex, InvocationData data, WilyTransactionElement element, IBlameTransactionElement before)
	{
	}

	protected boolean calculateBooleanParameter(String name, boolean defaultValue)
	{
		String value = getParameter(name);
		return value == null ? defaultValue : Boolean.valueOf(value.trim()).booleanValue();
	}

	protected boolean shouldForceStandardBlameMetrics()
	{
		return getAgent().IAgent_getIndexedProperties().getBooleanProperty(kForceStandardBlameMetricsKey, false);
	}

	protected String getCalledPrefix(IBlameTransactionElement before)
	{
		return before.getComponentName() + "|Called Backends|";
	}

	protected IRepository getSharedRepositoryNoSharedStructure(boolean create)
	{
		return create ? new Repository() : null;
	}

	protected String getTimerMetricName(String key) { return key + ":Average Response Time (ms)"; }

	protected String getPerIntervalMetricName(String key) { return key + ":Responses Per Interval"; }

	protected String getStallsMetricName(String key) { return key + ":Stall Count"; }

	protected String getErrorsMetricName(String key) { return key + ":Errors Per Interval"; }

	protected String getConcurrentInvocationMetricName(String key) { return key + ":Concurrent Invocations"; }

	private static AgentMetric[] metric(String name) { return new AgentMetric[] { new AgentMetric(name) }; }

	protected AgentMetric[] createTimerMetric(String name) { return metric(name); }

	protected AgentMetric[] createPerIntervalMetric(String name) { return metric(name); }

	protected AgentMetric[] createStallsMetric(String name) { return metric(name); }

	protected AgentMetric[] createErrorsMetric(String name) { return metric(name); }

	protected AgentMetric[] createTimerMetricBtc(String name) { return metric(name); }

	protected AgentMetric[] createPerIntervalMetricBtc(String name) { return metric(name); }

	protected AgentMetric[] createStallsMetricBtc(String name) { return metric(name); }

	protected AgentMetric[] createErrorsMetricBtc(String name) { return metric(name); }

	protected AgentMetric[] createConcurrentInvocationMetric(String name) { return metric(name); }
}
