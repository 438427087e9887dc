/* Stand-in for the APM agent's ASingleMetricTracerFactory (host class): a single-instance tracer that reports into one metric per formatted metric name; the name parameter holds "resource:metric". */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

public abstract class ASingleMetricTracerFactory extends ASingleInstanceTracerFactory
{
    private final Map<String, IDataAccumulator> fAccumulators = new HashMap<String, IDataAccumulator>();

    public ASingleMetricTracerFactory(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
    }

    protected abstract IDataAccumulator createDataAccumulator(String formattedMetricName);

    /** The accumulator of the call's formatted metric name, made on first use. */
    public IDataAccumulator getDataAccumulator(InvocationData data)
    {
        String name = formatParameterizedName(data);
        synchronized (fAccumulators)
        {
            IDataAccumulator accumulator = fAccumulators.get(name);
            if (accumulator == null)
            {
                accumulator = createDataAccumulator(name);
                fAccumulators.put(name, accumulator);
            }
            return accumulator;
        }
    }

    /** The resource part (before the last ':') of the name parameter. */
    public String getResource()
    {
        String name = getNameParameter();
        int colon = name == null ? -1 : name.lastIndexOf(':');
        return colon < 0 ? name : name.substring(0, colon);
    }

    /** The name parameter with the probe's {method} and {classname}; per-call placeholders stay. */
    public String getFormattedName()
    {
        return formatProbe(getNameParameter());
    }

    public String getFormattedResource()
    {
        return formatProbe(getResource());
    }

    private String formatProbe(String text)
    {
        if (text == null || getProbeIdentification() == null)
        {
            return text;
        }
        return text.replace("{method}", getProbeIdentification().getProbeMethodName()).replace("{classname}", getProbeIdentification().getProbeClassName());
    }
}
