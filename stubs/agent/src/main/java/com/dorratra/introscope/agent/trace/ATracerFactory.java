/* Stand-in for the APM agent's ATracerFactory (host class): base of tracer factories, built from a directive's parameters. */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

public abstract class ATracerFactory implements ITracerFactory
{
    /** The parameter that holds the metric name, with {method} and {classname} for the probe's method and class. */
    public static final String kNameParameter = "name";

    private final IAgent fAgent;
    private final AttributeListing fParameters;
    private final ProbeIdentification fProbe;

    public ATracerFactory(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
        fAgent = agent;
        fParameters = parameters;
        fProbe = probe;
    }

    public IAgent getAgent() { return fAgent; }

    public IModuleFeedbackChannel getModuleFeedback() { return fAgent.IAgent_getModuleFeedback(); }

    public ComponentTracer getComponentTracer() { return fAgent.IAgent_getComponentTracer(); }

    public ProbeIdentification getProbeIdentification() { return fProbe; }

    public String getParameter(String name) { return fParameters == null ? null : fParameters.getAttribute(name); }

    public String getNameParameter() { return getParameter(kNameParameter); }

    /** The name parameter with {method} and {classname} filled in from the traced call. */
    public String formatParameterizedName(InvocationData data)
    {
        String name = getNameParameter();
        if (name == null)
        {
            return null;
        }
        ProbeIdentification probe = data.getProbeInformation().getProbeIdentification();
        return name.replace("{method}", probe.getProbeMethodName()).replace("{classname}", probe.getProbeClassName());
    }

    public int ITracerFactory_getVersion() { return 1; }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() { return ReentrancyLevel.kNone; }

    public boolean ITracerFactory_isShutoff() { return false; }
}
