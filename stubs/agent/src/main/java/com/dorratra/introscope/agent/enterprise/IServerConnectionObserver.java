/* Stand-in for the APM agent's IServerConnectionObserver (host interface): told of the server's transaction trace sessions. */
package com.dorratra.introscope.agent.enterprise;

import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;

public interface IServerConnectionObserver
{
	void agentControlAddTTFilter(ITransactionTraceFilter filter);

	void agentControlRemoveTTFilter(ITransactionTraceFilter filter);
}
