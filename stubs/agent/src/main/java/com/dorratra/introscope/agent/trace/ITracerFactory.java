/* Stand-in for the APM agent's ITracerFactory (host interface): hands the agent a tracer for each traced call. */
package com.dorratra.introscope.agent.trace;

public interface ITracerFactory
{
    int ITracerFactory_getVersion();

    ReentrancyLevel ITracerFactory_getReentrancyLevel();

    boolean ITracerFactory_isShutoff();

    ITracer ITracerFactory_allocateTracer(int tracerIndex, InvocationData data);

    void ITracerFactory_releaseTracer(int tracerIndex, ITracer tracer);
}
