/* Stand-in for the APM agent's ITracer (host interface): called before and after a traced method. */
package com.dorratra.introscope.agent.trace;

public interface ITracer
{
    void ITracer_startTrace(int tracerIndex, InvocationData data);

    void ITracer_finishTrace(int tracerIndex, InvocationData data);
}
