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

    void addConfigurationListener(IConfigurationListener listener);

    /** Logs an error (with its cause, which may be null) without ever throwing. */
    void IAgent_safeReportError(String message, Throwable cause);

    com.dorratra.introscope.agent.service.ServiceAdministrator IAgent_getServiceAdministrator();

    com.dorratra.util.heartbeat.Heartbeat IAgent_getCommonHeartbeat();

    boolean IAgent_isMetricShutOff(com.dorratra.introscope.spec.metric.AgentMetric metric);

    void addCrossProcessDataHelper(com.dorratra.introscope.agent.transactiontrace.websphere.WebSpherePlatformCrossProcessDataHelper helper);
}
