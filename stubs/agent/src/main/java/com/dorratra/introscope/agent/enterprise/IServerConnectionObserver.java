package com.dorratra.introscope.agent.enterprise;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;

/* Stand-in for the APM agent's IServerConnectionObserver (host interface): told of the server connection and of the server's agent controls. */
public interface IServerConnectionObserver
{
	void serverDisconnected();

	void serverConnected();

	void serverConnectionCycleFailed(int failures);

	void agentControlAddTTFilter(ITransactionTraceFilter filter);

	void agentControlRemoveTTFilter(ITransactionTraceFilter filter);

	void agentControlStartReportingMetric(AgentMetric metric);

	void agentControlStopReportingMetric(AgentMetric metric);

	void agentControlSetReportingState(boolean enabled);
}
