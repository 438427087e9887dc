/*
 * Keeps a process-wide volatile flag that a hot agent property sets while the agent runs, and that
 * WSMUtils.correlationSOAPInsertionEnabled ANDs with the static insertion switch. init registers
 * the property with the agent's configuration manager. Each value the property receives goes
 * through set into the flag, and other code can write the same flag directly.
 */
package com.dorratra.powerpack.webservices;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;

/**
 * Hot agent property kCorrelationEnabled: whether the correlation SOAP header is inserted into
 * outgoing SOAP requests (on by default). The SOAP exception analyser turns
 * it off when the header is refused.
 */
public class SoapHeaderInsertionPropertyConfiguration implements KConstants
{
    public static volatile boolean isInitialized = false;

    /**
     * Starts true, the same as the property's default Boolean.TRUE, so insertion counts as on
     * before init runs or before any value is applied.
     */
    private static volatile boolean fCorrelationSoapInsertionEnabled = true;

    private static final Module kModule = new Module("SoapHeaderInsertionPropertyConfiguration");

    public static synchronized void init(IAgent agent)
    {
        // Being synchronized and checking this flag means the property is registered at most once
        // however many callers run init. The flag is set only after add returns, so if add throws,
        // the next init call tries again.
        if (!isInitialized)
        {
            agent.IAgent_getConfigurationManager().add(new SoapHeaderInsertionEnabledProperty(agent), true);
            isInitialized = true;
        }
    }

    public static boolean isCorrelationSoapInsertionEnabledHot()
    {
        return fCorrelationSoapInsertionEnabled;
    }

    public static void setCorrelationSoapInsertionEnabledHot(boolean enabled)
    {
        fCorrelationSoapInsertionEnabled = enabled;
    }

    private static class SoapHeaderInsertionEnabledProperty extends BooleanConfigurationProperty
    {
        private SoapHeaderInsertionEnabledProperty(IAgent agent)
        {
            super(kCorrelationEnabled, Boolean.TRUE, "SOAP header insertion for correlation", true, false,
                    agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue)
        {
            // Expects a Boolean. A property change and a direct
            // setCorrelationSoapInsertionEnabledHot call write the same field, and the later write
            // wins.
            setCorrelationSoapInsertionEnabledHot(((Boolean) newValue).booleanValue());
        }
    }
}
