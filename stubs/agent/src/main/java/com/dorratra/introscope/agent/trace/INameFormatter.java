/* Stand-in for the APM agent's INameFormatter (host interface): turns a probe's metric-name template into the metric name for one call. */
package com.dorratra.introscope.agent.trace;

public interface INameFormatter
{
    String INameFormatter_format(String name, InvocationData data);
}
