/*
 * Holds the hot sampling interval in milliseconds, read through getRate. init registers the
 * property with the agent's configuration manager under the analyser's shared Module, and each
 * value the property applies lands in the volatile field.
 */
package com.dorratra.powerpack.webservices.exceptionanalysis;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.powerpack.webservices.KConstants;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;

/**
 * Hot agent property kSOAPExceptionAnalyzerSamplingRate (default 1000): the least milliseconds between two SOAP exceptions taken for analysis; exceptions in between are dropped.
 */
public class SOAPExceptionAnalyzerSamplingRatePropertyConfiguration implements KConstants
{
    /**
     * Starts at 1000, the same default passed to the property, so getRate gives 1000 before init
     * runs or before the first set.
     */
    private static volatile int fValue = 1000;

    public static void init(IAgent agent)
    {
        agent.IAgent_getConfigurationManager().add(new SamplingRateProperty(agent), true);
    }

    public static int getRate()
    {
        return fValue;
    }

    private static class SamplingRateProperty extends IntegerConfigurationProperty
    {
        private SamplingRateProperty(IAgent agent)
        {
            super(kSOAPExceptionAnalyzerSamplingRate, 1000, agent.IAgent_getModuleFeedback(), SOAPExceptionAnalyzerPropertyConfiguration.kModule, agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue)
        {
            // Expects an Integer; readers on other threads see the new interval at their next
            // getRate.
            fValue = ((Integer) newValue).intValue();
        }
    }
}
