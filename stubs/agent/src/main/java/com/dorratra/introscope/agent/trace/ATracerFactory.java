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
        name = name.replace("{method}", probe.getProbeMethodName()).replace("{classname}", probe.getProbeClassName());
        INameFormatter formatter = getNameFormatter();
        return formatter == null ? name : formatter.INameFormatter_format(name, data);
    }

    /** The directive's "nameformatter" parameter names a formatter class, made once with the agent. */
    public static final String kNameFormatterParameter = "nameformatter";

    private INameFormatter fNameFormatter;

    private synchronized INameFormatter getNameFormatter()
    {
        String className = getParameter(kNameFormatterParameter);
        if (fNameFormatter == null && className != null)
        {
            try
            {
                fNameFormatter = (INameFormatter) Class.forName(className).getConstructor(com.dorratra.introscope.agent.IAgent.class).newInstance(fAgent);
            }
            catch (Exception e)
            {
                throw new IllegalStateException("name formatter " + className + " cannot be made", e);
            }
        }
        return fNameFormatter;
    }

    public com.dorratra.introscope.agent.stat.DataAccumulatorFactory getDataAccumulatorFactory()
    {
        return fAgent.IAgent_getDataAccumulatorFactory();
    }

    /** The resource part (before the last ':') of the call's formatted name. */
    public String formatParameterizedResource(InvocationData data)
    {
        String name = formatParameterizedName(data);
        int colon = name == null ? -1 : name.lastIndexOf(':');
        return colon < 0 ? name : name.substring(0, colon);
    }

    /** The directive's "reentrancy" parameter (none or methodName), else the tracer's default. */
    public ReentrancyLevel calculateReentrancyLevel(ReentrancyLevel defaultLevel)
    {
        String level = getParameter("reentrancy");
        if (ReentrancyLevel.kNone.toString().equals(level))
        {
            return ReentrancyLevel.kNone;
        }
        if (ReentrancyLevel.kMethodName.toString().equals(level))
        {
            return ReentrancyLevel.kMethodName;
        }
        return defaultLevel;
    }

    public int ITracerFactory_getVersion() { return 1; }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() { return ReentrancyLevel.kNone; }

    public boolean ITracerFactory_isShutoff() { return false; }
}
