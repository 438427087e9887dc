/* Stand-in for the APM agent's ProbeInformation (host class): what the agent knows of a probe. */
package com.dorratra.introscope.agent.trace;

public class ProbeInformation
{
    private final ProbeIdentification fProbeIdentification;

    public ProbeInformation(ProbeIdentification probeIdentification)
    {
        fProbeIdentification = probeIdentification;
    }

    public ProbeIdentification getProbeIdentification() { return fProbeIdentification; }
}
