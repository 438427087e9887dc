/*
 * Decides whether the JMX service may be loaded, and reports any failure to load it. The
 * constructor hands three values to its superclass: the service name "JMX", the JMXService class
 * name and this class's loader. doShouldAttemptDelegateLoad answers true only when the agent
 * property introscope.agent.jmx.enable is set and every javax.management class it checks can be
 * resolved. Both that method and doHandleDelegateLoadException log failures through reportFailure.
 */
package com.dorratra.powerpack.websphereMQ.agent.JCAConnectionPool.jmx;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.powerpack.websphereMQ.agent.JCAConnectionPool.websphere.AWebAppSupportReflectionDelegatingService;
import com.dorratra.util.properties.IndexedProperties;

/**
 * Delegating service that loads this part's JMX service when JMX is enabled.
 *
 */
public final class JMXDelegatingService extends AWebAppSupportReflectionDelegatingService {
    
    public JMXDelegatingService() {
        super("JMX", "com.dorratra.powerpack.websphereMQ.agent.JCAConnectionPool.jmx.JMXService",
            JMXDelegatingService.class.getClassLoader());
    }
  
    /**
     * Returns false without logging when JMX is disabled. When JMX is enabled, the activating
     * message is logged before the class checks, so any failure appears after it in the log.
     */
    protected boolean doShouldAttemptDelegateLoad(IAgent agent) {
        boolean result = false;
        String[] kJMXClassNames = new String[] {"javax.management.ObjectName", "javax.management.MBeanServer", "javax.management.MBeanServerFactory"};
        IndexedProperties props = agent.IAgent_getIndexedProperties();
        boolean jmxOn = props.getBooleanProperty("introscope.agent.jmx.enable");
        if (jmxOn) {
            try {
                agent.IAgent_getModuleFeedback().info(agent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_JMX_Activating_JMX_Message"));
                
                // Each Class.forName throws if its class is absent, so result stays false unless
                // all three classes resolve.
                for (int i = 0; i < kJMXClassNames.length; i++) {
                    Class.forName(kJMXClassNames[i]);
                }
                result = true;
            } catch (Throwable t) {
                // Catching Throwable rather than Exception also covers linkage errors raised while
                // loading a class.
                this.reportFailure(agent, t);
            }
        }
        return result;
    }

    protected void doHandleDelegateLoadException(IAgent agent, Throwable t) {
        this.reportFailure(agent,t);
    }
    
    /**
     * Logs a localized error and then the throwable at verbose level. Anything thrown while
     * logging is swallowed, so reporting a failure never throws out of this method.
     */
    private void reportFailure(IAgent agent, Throwable t) {
        try {
            agent.IAgent_getModuleFeedback().error(agent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_JMX_Failed_To_Activate_JMX_Message"));
            agent.IAgent_getModuleFeedback().verbose(t);
        } catch (Throwable t2) {
            // nothing to do
        }
    }

}
