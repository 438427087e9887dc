package com.dorratra.powerpack.websphereMQ.agent.JCAConnectionPool.jmx;

import com.dorratra.introscope.agent.IAgent;

public interface IJMXCustomizer {
    
    /** The key under which a customizer instance is passed in the JMX service parameters, to
     * customize the selection of MBeanServerLocators for JMX. */
    public static final String kJMXCustomizerKey =  "IJMXCustomizer-Class";

    /**
     * Implementations supply the locators used to find MBeanServers for JMX.
     */
    public IMBeanServerLocator[] getMBeanServerLocators(IAgent agent);
    public String[] modifyFilters(IAgent agent, String[] filterKeys);
}
