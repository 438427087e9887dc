/* Stand-in for the APM agent's BlamePointTracer (host class): a traced call becomes a blamed component (the formatted name) on the thread's component stack, with its response time, responses and errors per interval. */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.AttributeListing;

public class BlamePointTracer extends ASingleInstanceTracerFactory
{
    public BlamePointTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public String getComponentName(InvocationData data)
    {
        return formatParameterizedName(data);
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
        String component = getComponentName(data);
        data.setComponentNameAt(component, tracerIndex);
        doStartBlamePointTrace(tracerIndex, data, component);
    }

    protected void doStartBlamePointTrace(int tracerIndex, InvocationData data, String component)
    {
        addComponentToBlameStack(component, data);
    }

    protected void addComponentToBlameStack(String component, InvocationData data)
    {
        data.storeWallClockStartTime();
        getComponentTracer().addComponent(component, data);
    }

    /** Ends the component started for this tracer: records its metrics and the call's trace parameters. */
    public void ITracer_finishTrace(int tracerIndex, InvocationData data)
    {
        String component = data.getComponentNameAt(tracerIndex);
        if (component == null)
        {
            return;
        }
        for (java.util.Map.Entry<String, String> parameter : data.getCallbackParameters().entrySet())
        {
            getComponentTracer().addExtraParameter(parameter.getKey(), parameter.getValue());
        }
        getAgent().IAgent_getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(component + ":Average Response Time (ms)")
                .IIntegerAggregatingDataAccumulator_recordDataPoint(data.getWallClockElapsedTimeAsInt());
        getAgent().IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(component + ":Responses Per Interval")
                .ILongIntervalCounterDataAccumulator_addSingleIncident();
        if (data.hasInvocationThrownException())
        {
            getAgent().IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(component + ":Errors Per Interval")
                    .ILongIntervalCounterDataAccumulator_addSingleIncident();
        }
        getComponentTracer().removeComponent(component);
    }
}
