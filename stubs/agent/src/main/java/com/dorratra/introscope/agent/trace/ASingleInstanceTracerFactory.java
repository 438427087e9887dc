/* Stand-in for the APM agent's ASingleInstanceTracerFactory (host class): a tracer factory that is its own single tracer. */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.AttributeListing;

public abstract class ASingleInstanceTracerFactory extends ATracerFactory implements ITracer
{
    public ASingleInstanceTracerFactory(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public ITracer ITracerFactory_allocateTracer(int tracerIndex, InvocationData data) { return this; }

    public void ITracerFactory_releaseTracer(int tracerIndex, ITracer tracer) {}
}
