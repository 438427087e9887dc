/* Stand-in for the APM agent's IAgent (host interface): what the agent offers to extensions; ACommonAgent implements it. */
package com.dorratra.introscope.agent;

import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.transactiontrace.ExtensionsTraceController;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.text.IStringLocalizer;

public interface IAgent
{
    IndexedProperties IAgent_getIndexedProperties();

    IModuleFeedbackChannel IAgent_getModuleFeedback();

    IStringLocalizer IAgent_getStringLocalizer();

    ConfigurationManager IAgent_getConfigurationManager();

    ComponentTracer IAgent_getComponentTracer();

    ExtensionsTraceController IAgent_getExtensionsTraceController();

    /** host name, process name, agent name */
    String[] IAgent_getHostProcessAgentTriplet();

    /** The agent profile's resource (null when the agent was made without one). */
    com.dorratra.util.resource.IResource IAgent_getConfigurationResource();

    /** The server connection; null until the agent has connected. */
    com.dorratra.introscope.agent.connection.IsengardServerConnectionManager IAgent_getIsengardServerConnection();

    com.dorratra.introscope.agent.recording.MetricRecordingAdministrator IAgent_getMetricRecordingAdministrator();

    com.dorratra.introscope.agent.stat.DataAccumulatorFactory IAgent_getDataAccumulatorFactory();

    void addConfigurationListener(IConfigurationListener listener);

    /** Logs an error (with its cause, which may be null) without ever throwing. */
    void IAgent_safeReportError(String message, Throwable cause);

    com.dorratra.introscope.agent.service.ServiceAdministrator IAgent_getServiceAdministrator();

    com.dorratra.util.heartbeat.Heartbeat IAgent_getCommonHeartbeat();

    boolean IAgent_isMetricShutOff(com.dorratra.introscope.spec.metric.AgentMetric metric);

    void addCrossProcessDataHelper(com.dorratra.introscope.agent.transactiontrace.websphere.WebSpherePlatformCrossProcessDataHelper helper);

    String IAgent_getName();

    void IAgent_addNegotiatedNameChangeListener(com.dorratra.util.INameChangeListener listener);

    com.dorratra.util.thread.IThreadFactory IAgent_getAgentThreadFactory();

    com.dorratra.introscope.agent.transformer.TransformerAdministrator IAgent_getTransformerAdministrator();
}
