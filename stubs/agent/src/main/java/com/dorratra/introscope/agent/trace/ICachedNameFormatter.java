/* Stand-in for the APM agent's ICachedNameFormatter (host interface): a name formatter whose result depends only on the probe, so the agent may call it once per probe. */
package com.dorratra.introscope.agent.trace;

public interface ICachedNameFormatter extends INameFormatter
{
    String ICachedNameFormatter_format(String name, ProbeIdentification probe, Object sampleTracedObject);
}
