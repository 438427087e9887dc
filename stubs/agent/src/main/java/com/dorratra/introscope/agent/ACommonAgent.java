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

    private volatile com.dorratra.util.resource.IResource fConfigurationResource;
    private volatile com.dorratra.introscope.agent.connection.IsengardServerConnectionManager fServerConnection;
    private final com.dorratra.introscope.agent.recording.MetricRecordingAdministrator fMetricRecording = new com.dorratra.introscope.agent.recording.MetricRecordingAdministrator();
    private final com.dorratra.introscope.agent.stat.DataAccumulatorFactory fDataAccumulatorFactory = new com.dorratra.introscope.agent.stat.DataAccumulatorFactory(fMetricRecording);

    public com.dorratra.util.resource.IResource IAgent_getConfigurationResource() { return fConfigurationResource; }

    /** The agent was read from this profile resource. */
    public void setConfigurationResource(com.dorratra.util.resource.IResource resource) { fConfigurationResource = resource; }

    public com.dorratra.introscope.agent.connection.IsengardServerConnectionManager IAgent_getIsengardServerConnection() { return fServerConnection; }

    /** The agent has connected to the server. */
    public void setIsengardServerConnection(com.dorratra.introscope.agent.connection.IsengardServerConnectionManager connection) { fServerConnection = connection; }

    public com.dorratra.introscope.agent.recording.MetricRecordingAdministrator IAgent_getMetricRecordingAdministrator() { return fMetricRecording; }

    public com.dorratra.introscope.agent.stat.DataAccumulatorFactory IAgent_getDataAccumulatorFactory() { return fDataAccumulatorFactory; }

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

    private final List<com.dorratra.util.INameChangeListener> fNameChangeListeners = new CopyOnWriteArrayList<com.dorratra.util.INameChangeListener>();
    private final com.dorratra.introscope.agent.transformer.TransformerAdministrator fTransformerAdministrator = new com.dorratra.introscope.agent.transformer.TransformerAdministrator();
    private volatile String fNegotiatedName;
    private volatile IOverheadManager fOverheadManager;
    private volatile com.dorratra.util.ConfigurationWatcher fConfigurationWatcher;

    /** Makes the agent from a profile file: its properties, the profile resource and a configuration watcher on it. */
    public ACommonAgent(com.dorratra.util.resource.IResource profile) throws java.io.IOException
    {
        this(IndexedProperties.readProfile(new java.io.File(profile.IResource_getLocation())));
        fConfigurationResource = profile;
        fConfigurationWatcher = new com.dorratra.util.ConfigurationWatcher(profile, fProperties, fConfigurationManager, fListeners, fFeedback);
    }

    /** The agent name: the one negotiated with the server, else the profile's. */
    public String IAgent_getName()
    {
        return fNegotiatedName != null ? fNegotiatedName : IAgent_getHostProcessAgentTriplet()[2];
    }

    public void IAgent_addNegotiatedNameChangeListener(com.dorratra.util.INameChangeListener listener)
    {
        fNameChangeListeners.add(listener);
    }

    /** The server gave the agent a new name: kept and handed to the name change listeners. */
    public void nameNegotiated(String newName)
    {
        fNegotiatedName = newName;
        for (com.dorratra.util.INameChangeListener listener : fNameChangeListeners)
        {
            listener.INameChangeListener_nameChanged(newName);
        }
    }

    /** Makes named daemon threads. */
    public com.dorratra.util.thread.IThreadFactory IAgent_getAgentThreadFactory()
    {
        return new com.dorratra.util.thread.IThreadFactory()
        {
            public Thread IThreadFactory_createNewThread(String name, Runnable runnable)
            {
                Thread thread = new Thread(runnable, name);
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    public com.dorratra.introscope.agent.transformer.TransformerAdministrator IAgent_getTransformerAdministrator() { return fTransformerAdministrator; }

    public void setOverHeadManager(IOverheadManager manager) { fOverheadManager = manager; }

    /** Null when the agent was not made from a profile file. */
    public com.dorratra.util.ConfigurationWatcher getConfigurationWatcher() { return fConfigurationWatcher; }
}
