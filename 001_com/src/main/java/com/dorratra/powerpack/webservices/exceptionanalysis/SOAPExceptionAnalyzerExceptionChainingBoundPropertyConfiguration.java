/*
 * Holds the hot integer bound that SOAP exception analysis reads through getCount. init registers
 * the property with the agent's configuration manager under the analyser's shared Module, and each
 * value the property applies lands in the volatile field.
 */
package com.dorratra.powerpack.webservices.exceptionanalysis;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.powerpack.webservices.KConstants;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;

/**
 * Hot agent property kSOAPExceptionAnalyzerExceptionChainingBound (default 10): how many messages of an exception's cause chain are examined.
 */
public class SOAPExceptionAnalyzerExceptionChainingBoundPropertyConfiguration implements KConstants
{
    /**
     * Starts at 10, the same default passed to the property, so getCount gives 10 before init runs
     * or before the first set.
     */
    private static volatile int fValue = 10;

    public static void init(IAgent agent)
    {
        agent.IAgent_getConfigurationManager().add(new ExceptionChainingBoundProperty(agent), true);
    }

    public static int getCount()
    {
        return fValue;
    }

    private static class ExceptionChainingBoundProperty extends IntegerConfigurationProperty
    {
        private ExceptionChainingBoundProperty(IAgent agent)
        {
            super(kSOAPExceptionAnalyzerExceptionChainingBound, 10, agent.IAgent_getModuleFeedback(), SOAPExceptionAnalyzerPropertyConfiguration.kModule, agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue)
        {
            // Expects an Integer; readers on other threads see the new bound at their next
            // getCount.
            fValue = ((Integer) newValue).intValue();
        }
    }
}
