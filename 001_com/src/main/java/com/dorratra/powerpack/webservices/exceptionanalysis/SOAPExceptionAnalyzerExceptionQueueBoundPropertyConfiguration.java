/*
 * Holds the hot integer bound on queued SOAP exceptions, read through getSize. init registers the
 * property with the agent's configuration manager under the analyser's shared Module, and each
 * value the property applies lands in the volatile field.
 */
package com.dorratra.powerpack.webservices.exceptionanalysis;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.powerpack.webservices.KConstants;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;

/**
 * Hot agent property kSOAPExceptionAnalyzerExceptionQueueBound (default 100): the most SOAP exceptions queued for analysis; more are dropped.
 */
public class SOAPExceptionAnalyzerExceptionQueueBoundPropertyConfiguration implements KConstants
{
    /**
     * Starts at 100, the same default passed to the property, so getSize gives 100 before init
     * runs or before the first set.
     */
    private static volatile int fValue = 100;

    public static void init(IAgent agent)
    {
        agent.IAgent_getConfigurationManager().add(new ExceptionQueueBoundProperty(agent), true);
    }

    public static int getSize()
    {
        return fValue;
    }

    private static class ExceptionQueueBoundProperty extends IntegerConfigurationProperty
    {
        private ExceptionQueueBoundProperty(IAgent agent)
        {
            super(kSOAPExceptionAnalyzerExceptionQueueBound, 100, agent.IAgent_getModuleFeedback(), SOAPExceptionAnalyzerPropertyConfiguration.kModule, agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue)
        {
            // Expects an Integer; readers on other threads see the new size at their next getSize.
            fValue = ((Integer) newValue).intValue();
        }
    }
}
