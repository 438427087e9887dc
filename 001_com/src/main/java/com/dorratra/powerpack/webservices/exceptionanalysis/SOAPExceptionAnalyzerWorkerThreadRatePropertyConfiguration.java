/*
 * Holds the worker period as a volatile int fed by a hot positive-integer property. init registers
 * the property and then marks the class as initialised, so a change after that reschedules the
 * analyser's worker task. A value applied before init finishes only updates the field.
 */
package com.dorratra.powerpack.webservices.exceptionanalysis;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.powerpack.webservices.KConstants;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;

/**
 * Hot agent property kSOAPExceptionAnalyzerWorkerThreadRate (default 60): the period in seconds
 * at which the analyser's worker drains the queued SOAP exceptions. A change while the agent runs
 * reschedules the worker.
 */
public class SOAPExceptionAnalyzerWorkerThreadRatePropertyConfiguration implements KConstants
{
    private static volatile int fRate = 60;

    private static volatile boolean sInitialized = false;

    public static void init(IAgent agent)
    {
        agent.IAgent_getConfigurationManager().add(new WorkerThreadRateProperty(agent), true);
        // Set after add returns, so any set that runs during registration does not reach
        // resetWorkerThreadTask.
        sInitialized = true;
    }

    public static int getRate()
    {
        return fRate;
    }

    private static class WorkerThreadRateProperty extends PositiveIntegerConfigurationProperty
    {
        private WorkerThreadRateProperty(IAgent agent)
        {
            super(kSOAPExceptionAnalyzerWorkerThreadRate, 60, "SOAP exception analyser worker period (seconds)",
                    agent.IAgent_getModuleFeedback(), SOAPExceptionAnalyzerPropertyConfiguration.kModule, agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue)
        {
            fRate = ((Integer) newValue).intValue();
            // Every set after init reschedules the task, even when the new period equals the old
            // one, for example 60 again.
            if (sInitialized)
            {
                SOAPExceptionAnalyzer.resetWorkerThreadTask();
            }
        }
    }
}
