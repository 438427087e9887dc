/*
 * Registers an observer on the agent's server connection once that connection exists.
 * IAgentService_startService polls the agent every 15 seconds until it returns a connection
 * manager, then attaches an anonymous observer. The observer keeps a static net count of
 * transaction-trace filters added and removed. When the count falls from one to zero, it clears
 * MQTransactionTracerUtil's cached objects. Its other callbacks only log or do nothing.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.service;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.enterprise.IServerConnectionObserver;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.MQTransactionTracerUtil;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.Map;

public class MQAgentService implements IAgentService {

    private IAgent fAgent;
    public static final Module MQServiceModule = new Module("MQAgentService");
    public static final String MQServiceModuleName = MQServiceModule.getName();
    private IModuleFeedbackChannel fLogger;
    /**
     * Static, so the count is shared by every observer any instance creates; it is only changed
     * inside the synchronized filter callbacks.
     */
    private static volatile int count = 0;

    /**
     * Returns the fixed service version 2 to the agent.
     */
    public int IAgentService_getServiceVersion() {
        return 2;
    }

    /**
     * Blocks the calling thread until a connection manager is returned, with no cap on attempts;
     * an interrupt during the sleep propagates out through the throws clause.
     */
    public void IAgentService_startService(IAgent agent, Map properties) throws Exception {
        this.fAgent = agent;
        fLogger = MQPPLog.getLogger();
        IsengardServerConnectionManager iscmgr = null;
        fLogger.info(MQServiceModule, "MQAgentService: Trying for IAgent_getIsengardServerConnection()");

        // Retry until the server connection manager becomes available
        while (true) {
            iscmgr = agent.IAgent_getIsengardServerConnection();
            if (iscmgr != null)
                break;
            fLogger
                    .debug("MQAgentService: IAgent_getIsengardServerConnection() returns null. Going to sleep for 15 sec before retrying for connection. It is important for MQAgentService to get register.");
            // Waits 15000 ms, which is 15 seconds, between polls.
            Thread.sleep(15000);
        }

        fLogger.info("MQAgentService: Got IAgent_getIsengardServerConnection() successfully");
        iscmgr.addConnectionObserver(new IServerConnectionObserver() {

            public void serverDisconnected() {

                fLogger.info("Call serverDisconnected()");
            }

            public void serverConnected() {

            }

            public void serverConnectionCycleFailed(int iF) {

            }

            public synchronized void agentControlAddTTFilter(ITransactionTraceFilter filter) {

                // Both branches amount to an increment: 0 becomes 1, and 2 becomes 3.
                if (count == 0)
                    count = 1;
                else
                    ++count;
            }

            public synchronized void agentControlRemoveTTFilter(ITransactionTraceFilter filter) {

                // Clear cached tracer objects once the last filter is removed
                if (count == 1) {
                    MQTransactionTracerUtil.clearAllObjects();
                    count = 0;
                }
                else if (count != 0)
                    --count;
            }

            public void agentControlStartReportingMetric(AgentMetric metric) {

            }

            public void agentControlStopReportingMetric(AgentMetric metric) {

            }

            public void agentControlSetReportingState(boolean enabled) {

            }
        });
    }
}
