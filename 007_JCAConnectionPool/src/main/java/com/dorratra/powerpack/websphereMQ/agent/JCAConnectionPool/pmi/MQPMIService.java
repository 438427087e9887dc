/*
 * Starts PMI data collection: it builds an MQPMIDataPoller for the module name "j2cModule" and
 * adds it to the agent's common heartbeat under the name "PMI Data Poller", passing 7500L, then
 * logs a localized activation message.
 */
package com.dorratra.powerpack.websphereMQ.agent.JCAConnectionPool.pmi;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;

import java.util.Map;

public final class MQPMIService implements IAgentService {

  private static final String kPMIDataPollerName = "PMI Data Poller";

  /**
   * @see com.dorratra.introscope.agent.service.IAgentService#IAgentService_getServiceVersion()
   */
  public final int IAgentService_getServiceVersion() {
    // Returns the same service version, 2, as the delegating base class.
    return 2;
  }

  /**
   * @see com.dorratra.introscope.agent.service.IAgentService#IAgentService_startService(com.dorratra.introscope.agent.IAgent, java.util.Map)
   */
  public final void IAgentService_startService(final IAgent agent, final Map parameters) throws Exception {
	final MQPMIDataPoller dataPoller = new MQPMIDataPoller(agent, "j2cModule");
    // If addBehavior throws, startService propagates the exception and the activation message is
    // not logged.
    agent.IAgent_getCommonHeartbeat().addBehavior(dataPoller, kPMIDataPollerName, true, 7500L, false);
    agent.IAgent_getModuleFeedback().info(agent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_PMI_PMI_Activated_Message"));
  }
}
