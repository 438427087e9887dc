/*
 * Keeps the analyser's on/off switch as a volatile flag fed by a hot boolean property, and owns
 * the Module that the other analyser property classes pass to their properties. init registers the
 * property and then marks the class as initialised. After that, any set that turns the switch on
 * also asks SOAPExceptionAnalyzer to set up its worker.
 */
package com.dorratra.powerpack.webservices.exceptionanalysis;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.powerpack.webservices.KConstants;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;

/**
 * Hot agent property kSOAPExceptionAnalyzerEnabled: whether SOAP exceptions are analysed for a
 * refused correlation header (on by default). Turning it on while the agent
 * runs starts the analyser's worker.
 */
public class SOAPExceptionAnalyzerPropertyConfiguration implements KConstants
{
    private static volatile boolean fEnabled = true;

    private static volatile boolean sInitialized = false;

    static final Module kModule = new Module("SOAPExceptionAnalyzer");

    public static void init(IAgent agent)
    {
        agent.IAgent_getConfigurationManager().add(new SOAPExceptionAnalyzerEnabledProperty(agent), true);
        // Set after add returns, so any set that runs before this line only stores the flag and
        // does not start the worker.
        sInitialized = true;
    }

    public static boolean isSOAPExceptionAnalyzerEnabledHot()
    {
        return fEnabled;
    }

    private static class SOAPExceptionAnalyzerEnabledProperty extends BooleanConfigurationProperty
    {
        private SOAPExceptionAnalyzerEnabledProperty(IAgent agent)
        {
            super(kSOAPExceptionAnalyzerEnabled, Boolean.TRUE, "SOAP exception analyzer", true, false,
                    agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue)
        {
            fEnabled = ((Boolean) newValue).booleanValue();
            // Setting true again calls setupWorkerThread again. Turning the switch off only clears
            // the flag; nothing here stops a worker that is already running.
            if (fEnabled && sInitialized)
            {
                SOAPExceptionAnalyzer.setupWorkerThread();
            }
        }
    }
}
