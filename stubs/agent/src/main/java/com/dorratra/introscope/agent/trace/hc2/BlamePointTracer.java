/* Stand-in for the APM agent's hc2 BlamePointTracer (host class): a traced call becomes a blame point (the formatted name) on the thread's component stack; its transaction element is made once per name by constructTransactionElement, and at the end the element's timer, per-interval and error repositories take the call's data point. */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.IRepositoryUpdater;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure2;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

public class BlamePointTracer extends BackendTracer
{
    private static final ThreadLocal<IBlameTransactionElement> sCurrentBlamePoint = new ThreadLocal<IBlameTransactionElement>();
    private static final IRepositoryUpdater kAverage = new IRepositoryUpdater()
    {
        public long update(long[] sumAndCount, long value)
        {
            sumAndCount[0] += value;
            sumAndCount[1]++;
            return sumAndCount[0] / sumAndCount[1];
        }
    };
    private static final IRepositoryUpdater kIncrease = new IRepositoryUpdater()
    {
        public long update(long[] sumAndCount, long value)
        {
            return ++sumAndCount[1];
        }
    };

    private final Map<String, WilyTransactionElement> fElements = new HashMap<String, WilyTransactionElement>();

    public BlamePointTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public static IRepositoryUpdater getUpdater() { return kAverage; }

    public static IRepositoryUpdater getIncreaser() { return kIncrease; }

    public static IRepository getAverageMetricRepository() { return new SharedDataStructure2(AverageMetricGathererWrapper.getFactory(true)); }

    public static IRepository getCountQueuedRepository(boolean consumedOnRead) { return new SharedDataStructure2(CountMetricGathererWrapper.getFactory(consumedOnRead)); }

    /** The blame point the calling thread is in, if any. */
    public static IBlameTransactionElement getCurrentBlamePoint() { return sCurrentBlamePoint.get(); }

    public String getComponentName(InvocationData data)
    {
        return formatParameterizedName(data);
    }

    /** The name parameter with the probe's {method} and {classname}; per-call placeholders stay. */
    public String getFormattedName()
    {
        String name = getNameParameter();
        return name == null ? null : name.replace("{method}", getProbeIdentification().getProbeMethodName()).replace("{classname}", getProbeIdentification().getProbeClassName());
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
        doStartBlamePointTrace(tracerIndex, data);
    }

    protected void doStartBlamePointTrace(int tracerIndex, InvocationData data)
    {
        String component = getComponentName(data);
        data.setComponentNameAt(component, tracerIndex);
        IBlameTransactionElement previous = sCurrentBlamePoint.get();
        WilyTransactionElement element;
        synchronized (fElements)
        {
            element = fElements.get(component);
            if (element == null)
            {
                element = constructTransactionElement(component, component, 0, true, previous, previous, null, data.getProbeInformation());
                fElements.put(component, element);
            }
        }
        data.setStartCursorAt(new Object[] { element, previous }, tracerIndex);
        sCurrentBlamePoint.set(element);
        data.storeWallClockStartTime();
        getComponentTracer().addComponent(component, data);
    }

    protected WilyTransactionElement constructTransactionElement(Object key, String metricName, int blameStatus, boolean isStartTrace,
            ITransactionElement parent, IBlameTransactionElement previous, IBlameTransactionElement start, ProbeInformation info)
    {
        WilyTransactionElement element = new WilyTransactionElement(metricName, previous);
        element.addMetric(createTimerMetric(getTimerMetricName(metricName)), element.getTimerRepository());
        element.addMetric(createPerIntervalMetric(getPerIntervalMetricName(metricName)), element.getPerIntervalRepository());
        element.addMetric(createErrorsMetric(getErrorsMetricName(metricName)), element.getErrorsRepository());
        return element;
    }

    /** Hook for subclasses' own metrics, at the end of each call. */
    protected void updateCustomMetricsIfAny(WilyTransactionElement element, InvocationData data)
    {
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData data)
    {
        Object[] started = (Object[]) data.getStartCursorAt(tracerIndex);
        if (started == null)
        {
            return;
        }
        WilyTransactionElement element = (WilyTransactionElement) started[0];
        for (Map.Entry<String, String> parameter : data.getCallbackParameters().entrySet())
        {
            getComponentTracer().addExtraParameter(parameter.getKey(), parameter.getValue());
        }
        long elapsed = data.getWallClockElapsedTimeAsInt();
        long end = System.currentTimeMillis();
        element.getTimerRepository().update(kAverage, elapsed, end - elapsed, end);
        element.getPerIntervalRepository().update(kIncrease, 0L, end - elapsed, end);
        if (data.hasInvocationThrownException())
        {
            element.getErrorsRepository().update(kIncrease, 0L, end - elapsed, end);
        }
        updateCustomMetricsIfAny(element, data);
        sCurrentBlamePoint.set((IBlameTransactionElement) started[1]);
        getComponentTracer().removeComponent(data.getComponentNameAt(tracerIndex));
    }
}
