/* Stand-in for the APM agent's ITransactionTraceListener (host interface): receives reported transactions. */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.spec.server.beans.event.IEventDataNode;

public interface ITransactionTraceListener
{
    void ITransactionTraceListener_reportTransaction(IEventDataNode transaction);
}
