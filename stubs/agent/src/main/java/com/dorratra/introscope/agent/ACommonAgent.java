/* Stand-in for the APM agent (host class): holds the profile's properties, log channel, configuration manager, component tracer and trace controller in memory. */
package com.dorratra.introscope.agent;

import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.transactiontrace.ExtensionsTraceController;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.ModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.text.IStringLocalizer;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ACommonAgent implements IAgent
{
    public static final String kHostNameProperty = "introscope.agent.hostName";
    public static final String kProcessNameProperty = "introscope.agent.customProcessName";
    public static final String kAgentNameProperty = "introscope.agent.agentName";

    private final IndexedProperties fProperties;
    private final ModuleFeedbackChannel fFeedback = new ModuleFeedbackChannel(new Module("Agent"));
    private final IStringLocalizer fLocalizer = new IStringLocalizer()
    {
        public String IStringLocalizer_getLocalizedString(String key)
        {
            return key;
        }
    };
    private final ConfigurationManager fConfigurationManager;
    private final ComponentTracer fComponentTracer = new ComponentTracer();
    private final ExtensionsTraceController fTraceController = new ExtensionsTraceController(fComponentTracer);
    private final List<IConfigurationListener> fListeners = new CopyOnWriteArrayList<IConfigurationListener>();

    /** Makes the agent from the profile's properties and makes it the one AgentShim hands out. */
    public ACommonAgent(IndexedProperties properties)
    {
        fProperties = properties;
        fConfigurationManager = new ConfigurationManager(properties);
        AgentShim.setAgent(this);
    }

    public IndexedProperties IAgent_getIndexedProperties() { return fProperties; }

    public IModuleFeedbackChannel IAgent_getModuleFeedback() { return fFeedback; }

    public IStringLocalizer IAgent_getStringLocalizer() { return fLocalizer; }

    public ConfigurationManager IAgent_getConfigurationManager() { return fConfigurationManager; }

    public ComponentTracer IAgent_getComponentTracer() { return fComponentTracer; }

    public ExtensionsTraceController IAgent_getExtensionsTraceController() { return fTraceController; }

    public String[] IAgent_getHostProcessAgentTriplet()
    {
        String host = fProperties.getProperty(kHostNameProperty);
        if (host == null)
        {
            try
            {
                host = InetAddress.getLocalHost().getHostName();
            }
            catch (Exception e)
            {
                host = "localhost";
            }
        }
        return new String[] { host,
                fProperties.getProperty(kProcessNameProperty, "Java Agent"),
                fProperties.getProperty(kAgentNameProperty, "Agent") };
    }

    public void IAgent_safeReportError(String message, Throwable cause)
    {
        fFeedback.error(message, cause);
    }

    private final com.dorratra.introscope.agent.service.ServiceAdministrator fServiceAdministrator = new com.dorratra.introscope.agent.service.ServiceAdministrator();
    private final com.dorratra.util.heartbeat.Heartbeat fCommonHeartbeat = new com.dorratra.util.heartbeat.Heartbeat("Common Heartbeat");
    private final List<Object> fCrossProcessDataHelpers = new CopyOnWriteArrayList<Object>();

    public com.dorratra.introscope.agent.service.ServiceAdministrator IAgent_getServiceAdministrator() { return fServiceAdministrator; }

    public com.dorratra.util.heartbeat.Heartbeat IAgent_getCommonHeartbeat() { return fCommonHeartbeat; }

    /** This stand-in has no metric shut-off: every metric is on. */
    public boolean IAgent_isMetricShutOff(com.dorratra.introscope.spec.metric.AgentMetric metric) { return false; }

    public void addCrossProcessDataHelper(com.dorratra.introscope.agent.transactiontrace.websphere.WebSpherePlatformCrossProcessDataHelper helper) { fCrossProcessDataHelpers.add(helper); }

    /** The cross-process data helpers added so far. */
    public List<Object> getCrossProcessDataHelpers() { return fCrossProcessDataHelpers; }

    public void addConfigurationListener(IConfigurationListener listener)
    {
        fListeners.add(listener);
    }

    /** A changed profile value: stored, then handed to the hot properties of that name and to every configuration listener. */
    public void changeProperty(String key, String value)
    {
        fProperties.setProperty(key, value);
        fConfigurationManager.propertyChanged(key);
        for (IConfigurationListener listener : fListeners)
        {
            listener.onChange(fProperties);
        }
    }
}
